/*
 * Hosts the email list of the person edit screen and hands the final addresses to the shared view
 * model. It takes the view model scoped to the activity, so it shares state with the activity and
 * its other screens, and builds the email adapter from it. It then observes isDone; when that
 * becomes true it collects the non-empty editable addresses from the adapter and stores them under
 * EditChanges.EMAILS in the view model's changes map.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.repository.segments.faces.EditChanges
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenViewModel

class PersonEditScreenEmailFragment : Fragment() {

    private lateinit var viewModel: PersonEditScreenViewModel
    private lateinit var mView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_edit_screen_email,container, false)
        // An activity is required because the view model is scoped to it; without one there is no
        // shared instance to read from.
        val activity = this.activity ?: throw RuntimeException("fragment must have an activity")
        viewModel = ViewModelProviders.of(activity).get(PersonEditScreenViewModel::class.java)



        //set recycler view
        val adapter = PersonEditScreenEmailAdapter(viewModel, this)
        mView.findViewById<RecyclerView>(R.id.edit_screen_email_recycler_view).layoutManager = LinearLayoutManager(viewModel.getContext())
        mView.findViewById<RecyclerView>(R.id.edit_screen_email_recycler_view).itemAnimator = null
        mView.findViewById<RecyclerView>(R.id.edit_screen_email_recycler_view).adapter = adapter

        // Observed with the fragment as owner, so the callback is removed once the fragment is
        // destroyed.
        viewModel.isDone.observe(this, object : Observer<Boolean>{
            override fun onChanged(t: Boolean?) {
                //if t is true - the parent activity is clicked on done button.
                if (t!!) {
                    val newList = ArrayList<Any>()
                    adapter.emails.forEach {
                        // Keeps only non-empty entries the user could edit, so locked addresses
                        // are left out; rows "a@x", "" and a locked "b@y" give ["a@x"].
                        if (it.value != null && it.value!!.isNotEmpty() && it.isEditable){
                            newList.add(it.value!!)
                        }
                    }

                    // Overwrites any earlier email change, so a repeated done signal stores only
                    // the latest list.
                    viewModel.changes[EditChanges.EMAILS] = newList
                }
            }
        })

        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
