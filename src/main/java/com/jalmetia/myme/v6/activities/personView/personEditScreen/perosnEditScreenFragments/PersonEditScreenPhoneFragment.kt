/*
 * Shows the person's phone numbers in a list on the edit screen and, when the shared view model
 * reports completion, copies the kept numbers back into it. The view model comes from the host
 * activity, so this fragment and its adapter share one instance with any other fragment that
 * fetches it the same way. The adapter's phones list is the working copy read at completion.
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

class PersonEditScreenPhoneFragment : Fragment() {
    private lateinit var viewModel : PersonEditScreenViewModel
    private lateinit var mView : View
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView =inflater.inflate(R.layout.fragment_edit_screen_phone, container, false)
        // Scoped to the activity, not the fragment; creation fails at once if the fragment is not
        // attached.
        viewModel = ViewModelProviders.of(activity ?:throw RuntimeException("fragment must have an activity"))
            .get(PersonEditScreenViewModel::class.java)
        val adapter = PersonEditScreenPhoneAdapter(viewModel,requireActivity())
        mView.findViewById<RecyclerView>(R.id.edit_screen_phone_recycler_view).apply {
            layoutManager = LinearLayoutManager(viewModel.getContext())
            itemAnimator = null
            this.adapter = adapter
        }
        // On true, only entries that are non-null, non-empty and editable are kept: editable
        // entries "555", "" and null give ["555"]. The result always replaces PHONES in changes,
        // even when it is empty.
        viewModel.isDone.observe(this, Observer<Boolean> {
            if(it){
                val phones : ArrayList<CharSequence?> = ArrayList()
                for(phone in adapter.phones){
                    if (phone.value!=null && phone.value!!.isNotEmpty() && phone.isEditable)
                        phones.add(phone.value)
                }
                viewModel.changes[EditChanges.PHONES] = phones
            }
        })
        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }



}
