/*
 * Builds the list screen for one external tag source. newInstance stores the source name in the
 * arguments, and onCreateView turns it back into an ExternalTagSource. setList then wires a
 * RecyclerView to an ExternalTagsAdapter fed by an ExternalViewModel. The source must be set on
 * the view model before the adapter is created. mView must be inflated before setList runs, since
 * setList looks the recycler up in it.
 */
package com.jalmetia.myme.v6.activities.external

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.myme.R

class ContentExternalFragment : Fragment() {

    companion object {
        fun newInstance(source: String): ContentExternalFragment =
            ContentExternalFragment().apply {
                arguments = Bundle().apply {
                    putString(ExternalTagActivity.SOURCE_TYPE, source)
                }
            }
    }

    //region PARAM
    lateinit var mView: View
    private lateinit var sourceType: ExternalTagSource
    //endregion

    /***********************************************************************
     * LIFECYCLE
     ***********************************************************************/

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_content_external, container, false)
        // A missing argument throws a RuntimeException, and a name that is not an
        // ExternalTagSource constant makes valueOf throw IllegalArgumentException.
        arguments?.getString(ExternalTagActivity.SOURCE_TYPE)?.also {
            sourceType = ExternalTagSource.valueOf(it)
            setList()
        } ?: throw RuntimeException("can't open ExternalTagActivity without a SOURCE TYPE")
        return mView
    }

    fun setList() {
        // The provider is keyed on this fragment, so this instance survives the fragment's
        // configuration changes and is distinct from the one ExternalTagActivity gets for itself.
        val viewModel = ViewModelProviders.of(this).get(ExternalViewModel::class.java)
        viewModel.setSource(sourceType)
        val adapter = ExternalTagsAdapter(viewModel, this)


        (mView.findViewById(R.id.tags_recycler) as RecyclerView).layoutManager =
            LinearLayoutManager(context)
        (mView.findViewById(R.id.tags_recycler) as RecyclerView).itemAnimator =
            DefaultItemAnimator()
        (mView.findViewById(R.id.tags_recycler) as RecyclerView).addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )

        (mView.findViewById(R.id.tags_recycler) as RecyclerView).adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
