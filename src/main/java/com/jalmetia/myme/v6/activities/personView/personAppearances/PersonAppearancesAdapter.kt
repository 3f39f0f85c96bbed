/*
 * Shows a list of image identifiers as clickable tiles and loads each picture through the image
 * loader when a row is bound. Each bind raises a shared counter, and each success or error
 * callback lowers it. The loading listener hears a start when the counter leaves zero and a
 * completion when it returns to zero. A click looks up the tapped row's current item and passes
 * it, with the image view, to the registered click handler.
 */
package com.jalmetia.myme.v6.activities.personView.personAppearances

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener

class PersonAppearancesAdapter(private val lifecycle: Lifecycle) : ListAdapter<String, PersonAppearancesAdapter.ViewHolder>(
        CALLBACK
) {

    private var loadingImagesListener: LoadingImagesListener? = null
    /**
     * Loads started by binding that have not yet reported success or error; for example, three
     * binds followed by two callbacks leave 1, so no completion is reported yet.
     */
    private var counterLoadingImages = 0

    private var imageClickListener: ((String, View) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_person_appearance, parent, false)
        // Clips the item's drawing to the view's outline.
        view.clipToOutline = true
        val image = view.findViewById<ImageView>(R.id.image)
        val holder = ViewHolder(view, image = image)
        image.setOnFirstClickListener(
                View.OnClickListener {
                    // adapterPosition is NO_POSITION while the holder is detached from the data,
                    // so clicks then are ignored; the item is read at click time because a holder
                    // is reused for different rows.
                    if (holder.adapterPosition != RecyclerView.NO_POSITION) imageClickListener?.invoke(this@PersonAppearancesAdapter.getItem(holder.adapterPosition), image)
                },
                lifecycle
        )
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The load is counted before the request is made, so a callback that arrives at once still
        // finds the counter above zero.
        startLoadImage()
        ImageLoaderLogic.load(getItem(position))
                .placeHolder(R.drawable.place_holder)
                .error(R.drawable.ic_error_gray_24dp)
                .onSuccess({ completeLoadImage() }, lifecycle)
                .onError({ completeLoadImage() }, lifecycle)
                .into(holder.image)
    }

    /**
     * Synchronized on the adapter together with completeLoadImage, so the zero check and the
     * change of the counter happen as one step.
     */
    @Synchronized
    private fun startLoadImage() {
        if (counterLoadingImages == 0) {
            loadingImagesListener?.onLoadingStarted()
        }
        counterLoadingImages++
    }
    @Synchronized
    private fun completeLoadImage() {
        // Each call pairs with one earlier startLoadImage; the listener fires only when the count
        // lands back on exactly zero.
        counterLoadingImages--
        if (counterLoadingImages == 0) {
            loadingImagesListener?.onLoadingCompleted()
        }
    }

    fun setOnLoadingImagesListener(listener: LoadingImagesListener) {
        loadingImagesListener = listener
    }

    fun setOnImageClickListener(imageClickListener: (String, View) -> Unit){
        this.imageClickListener = imageClickListener
    }

    class ViewHolder(view: View, val image: ImageView) : RecyclerView.ViewHolder(view)

    companion object {
        /**
         * Items are plain strings, so identity and content both come down to string equality, and
         * a changed string counts as one removal plus one insertion.
         */
        private val CALLBACK = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }
        }
    }

}
