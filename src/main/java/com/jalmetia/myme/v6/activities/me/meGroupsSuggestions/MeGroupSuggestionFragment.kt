/*
 * Shows one contact who needs grouping, with a photo and a question, and hides itself when there
 * is none. Its view model supplies the contact. Tapping the set-groups button asks that view model
 * to build a groups picker intent and post it on MeViewModel's onIntentRequest, which MeActivity
 * observes and launches. Both view models come from the host activity's scope, not the fragment's.
 */
package com.jalmetia.myme.v6.activities.me.meGroupsSuggestions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.me.MeViewModel
import de.hdodenhof.circleimageview.CircleImageView

class MeGroupSuggestionFragment : Fragment() {

    lateinit var mview: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mview = inflater.inflate(R.layout.fragment_me_group_suggestion, container, false)
        // View models are taken from the activity so this fragment shares them with MeActivity; a
        // detached fragment fails here instead.
        val activity = activity ?: throw RuntimeException("can't open fragment without activity")
        viewModel = ViewModelProviders.of(activity).get(MeGroupSuggestionViewModel::class.java)
        mainViewModel = ViewModelProviders.of(activity).get(MeViewModel::class.java)
        viewModel.randomContactWithoutGroups.observe(this, Observer { data ->
            setUi(data)
        })
        return mview
    }

    fun setUi(contactData: ContactDescriptionData?) {
        if(contactData == null ){
            // GONE removes the whole card, so it takes no space when no contact needs groups.
            mview.visibility = View.GONE
        }else{
            mview.visibility = View.VISIBLE
            ImageLoaderLogic.load(contactData.imageId)
                    .progress(mview.findViewById<View>(R.id.image_layout).findViewById<ProgressBar>(R.id.progress))
                    .placeHolder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .into(mview.findViewById<View>(R.id.image_layout).findViewById<CircleImageView>(R.id.img))
            mview.findViewById<TextView>(R.id.title).text = "How do you know ${contactData.displayName}?"
            // The listener is set again on every update, so a click uses the person id of the
            // contact currently shown.
            mview.findViewById<TextView>(R.id.set_groups_btn).setOnClickListener {
                viewModel.openGroupsPicker(contactData.personId,mainViewModel.onIntentRequest)
            }
        }
    }


    lateinit var  viewModel: MeGroupSuggestionViewModel
    lateinit var  mainViewModel: MeViewModel

}
