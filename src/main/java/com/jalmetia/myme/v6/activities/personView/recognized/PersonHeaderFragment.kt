/*
 * Shows the header of a person screen (profile image, name, last-seen text, first phone and email,
 * a notification toggle) and three action buttons that dial, text or email the person. The
 * fragment shares an activity-scoped PersonViewModel. It renders from viewModel.person once after
 * the view is created, and again whenever personLiveData emits or refreshHeader emits a non-empty
 * value. An action tap either sends an intent straight to viewModel.actionRequest or, when there
 * are several numbers or addresses, first asks the user to pick one. A menu-link event from the
 * view model starts linking the person to a phone contact, asking for READ_CONTACTS first when it
 * is not granted.
 */
package com.jalmetia.myme.v6.activities.personView.recognized

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.infrastructure.extensions.runOnUiThread
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.v6.activities.personView.PersonData
import com.jalmetia.myme.v6.activities.personView.PersonViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_person_header.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PersonHeaderFragment : Fragment() {
    private lateinit var viewModel: PersonViewModel
    /**
     * Holds the Rx subscription made in onViewCreated; clear() disposes it but keeps the container
     * usable, so a recreated view can add a new subscription without the old one still firing.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_person_header, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first: the three init calls below and the coroutine all read the lateinit
        // viewModel and would throw if it were unset.
        initViewModel()
        initPersonLiveDataObserver()
        initRefreshHeaderDataObserver()
        initLinkContactMenuButtonClickListener()
        // Reads viewModel.person on a background coroutine, then renders on the UI thread; the
        // view check matters because setViews uses requireView(), which throws if the view was
        // destroyed before the block ran.
        GlobalScope.launch {
            val data = viewModel.person
            runOnUiThread {
                if (this@PersonHeaderFragment.view != null) setViews(data)
            }
        }
    }

    companion object {
        fun newInstance() =
            PersonHeaderFragment()
    }

    private fun initViewModel() {
        // Scoping to the activity means this fragment gets the same PersonViewModel instance as
        // other components of that activity.
        val myActivity = activity ?: throw RuntimeException("fragment must have an activity")
        viewModel = ViewModelProviders.of(myActivity).get(PersonViewModel::class.java)
    }

    private fun initPersonLiveDataObserver() {
        viewModel.personLiveData.observe(this, Observer {
            it?.let {
                setViews(it)
            }
        })
    }
    private fun initRefreshHeaderDataObserver() {
        viewModel.refreshHeader.observe(this, Observer {
            it?.let {
                // The contents of refreshHeader are not used; any non-empty value simply triggers
                // a redraw from the current viewModel.person.
                if (it.isNotEmpty()) {
                    setViews(viewModel.person)
                }
            }
        })
    }

    private fun initLinkContactMenuButtonClickListener() {
        // Events are moved to the main thread because linkPhoneContact may build and show a
        // dialog.
        viewModel.menuLinkButtonClicked
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                linkPhoneContact(viewModel.person)
            }.subscribe().disposedBy(bag)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and recomputes isEnabled from the data, so an action button left
        // disabled after a tap is enabled again if the matching phone or email exists.
        GlobalScope.launch {
            val data = viewModel.person
            runOnUiThread {
                if (view != null) initActionButtonsEnableState(data)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        bag.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        bag.clear()
    }

    /**
     * Must only run while the view exists, since every access goes through requireView(); the
     * click listeners capture this personData, so each call rebinds them to the newest snapshot.
     */
    fun setViews(personData: PersonData) {
        ImageLoaderLogic.load(personData.profileImage)
            .placeHolder(R.drawable.place_holder)
            .error(R.drawable.place_holder)
            .progress(requireView().progress_profile)
            .into(requireView().profile_image)
        requireView().profile_name.text = personData.name
        // A null lastSeen hides the line; otherwise it reads, for example, "Last Seen: 5 min "
        // with a trailing space.
        when (personData.lastSeen) {
            null -> {
                requireView().last_seen_time.visibility = View.GONE
            }
            else -> {
                requireView().last_seen_time.text = "Last Seen: ${personData.lastSeen} "
                requireView().last_seen_time.visibility = View.VISIBLE
            }
        }

        // The clicked view's id selects the branch in onActionRequest; the fragment lifecycle is
        // handed to setOnFirstClickListener along with the listener.
        requireView().action_phone.setOnFirstClickListener(View.OnClickListener {
                view -> onActionRequest(requireView().action_phone, view.id, personData)
        }, lifecycle)
        requireView().action_message.setOnFirstClickListener(View.OnClickListener {
                view -> onActionRequest(requireView().action_message, view.id, personData)
        }, lifecycle)
        requireView().action_email.setOnFirstClickListener(View.OnClickListener {
                view -> onActionRequest(requireView().action_email, view.id, personData)
        }, lifecycle)

        initActionButtonsEnableState(personData)

        // Only the first number is shown, even when several exist; the action buttons offer all of
        // them.
        if (personData.phones.isNotEmpty()) {
            requireView().contact_phone.text = personData.phones.firstOrNull()
            requireView().layout_contact_phone.visibility = View.VISIBLE
        } else {
            requireView().layout_contact_phone.visibility = View.GONE
        }

        if (personData.emails.isNotEmpty()) {
            requireView().contact_email.text = personData.emails.firstOrNull()
            requireView().layout_contact_email.visibility = View.VISIBLE
        } else {
            requireView().layout_contact_email.visibility = View.GONE
        }

        // Exactly one of the two buttons is visible, and INVISIBLE keeps layout space; for
        // example, notificationsEnabled = true shows btn_enable_notifications and hides
        // btn_disabled_notifications.
        requireView().btn_enable_notifications.visibility = if (personData.notificationsEnabled) View.VISIBLE else View.INVISIBLE
        requireView().btn_disabled_notifications.visibility = if (personData.notificationsEnabled) View.INVISIBLE else View.VISIBLE
        requireView().realtime_notification.setOnClickListener {
            // Sends the opposite of the value captured at the last setViews call, not a value read
            // back from the view model.
            viewModel.changeEnableNotification(!personData.notificationsEnabled)
        }
    }

    private fun linkPhoneContact(data: PersonData) {
        // A contact matched by name leads to the confirmation dialog; a null match falls through
        // the elvis to the contacts picker, because let returns Unit and not null when a contact
        // is found.
        val contact = viewModel.getPhoneContact(data.name)
        contact?.let {
            showFoundContactDialog(data.name, contact)
        } ?: openPhoneContacts()
    }

    private fun showFoundContactDialog(name: String, contact: PhoneContactBaseData) {
        val builder = AlertDialog.Builder(requireContext())
        val view = layoutInflater.inflate(R.layout.dialog_found_contact, null)
        // Stays null until create() below; the button listeners can only fire after show(), by
        // which point it is assigned, so dialog?.dismiss() reaches the real dialog.
        var dialog: AlertDialog? = null


        view.findViewById<TextView>(R.id.link_to_contact_title).text = "Link to $name?"
        view.findViewById<Button>(R.id.btn_link_to_contact).setOnClickListener {
            // Once linking completes, the options menu is rebuilt; the activity?. guard covers a
            // fragment that has been detached in the meantime.
            viewModel.linkNameToPhoneContact(contact) {
                activity?.invalidateOptionsMenu()
            }
            dialog?.dismiss()
        }
        view.findViewById<Button>(R.id.btn_choose_from_list).setOnClickListener {
            openPhoneContacts()
            dialog?.dismiss()
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dialog?.dismiss()
        }

        builder.setView(view)
        dialog = builder.create()
        dialog.show()
    }

    private fun openPhoneContacts() {
        val hasContactsPermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
        if (hasContactsPermission) {
            viewModel.openPhoneContacts()
        } else {
            // Request code 115 must match the check in onRequestPermissionsResult, or a grant
            // would not open the contacts.
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 115)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so checking the first result is enough; an empty
        // result array, as on an interrupted request, does nothing.
        if (requestCode == 115 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            viewModel.openPhoneContacts()
        }
    }
    /**
     * Both phone and message depend on phones; email depends only on emails.
     */
    fun initActionButtonsEnableState(data: PersonData) {
        setActionButtonEnabled(requireView().action_phone, data.phones.isNotEmpty())
        setActionButtonEnabled(requireView().action_message, data.phones.isNotEmpty())
        setActionButtonEnabled(requireView().action_email, data.emails.isNotEmpty())
    }


    private fun setActionButtonEnabled(view: ImageView, enabled: Boolean) {
        view.isEnabled = enabled
        // The id selects the enabled or disabled drawable pair; any other id only gets isEnabled
        // changed.
        when(view.id) {
            R.id.action_email -> {
                val icon = if(enabled) R.drawable.action_email else R.drawable.action_email_disabled
                view.setImageResource(icon)
            }
            R.id.action_message -> {
                val icon = if(enabled) R.drawable.action_message else R.drawable.action_message_disabled
                view.setImageResource(icon)
            }
            R.id.action_phone -> {
                val icon = if(enabled) R.drawable.action_phone else R.drawable.action_phone_disabled
                view.setImageResource(icon)
            }
        }
    }

    /**
     * Returns quietly if the fragment is detached. For each action: more than one entry shows a
     * chooser, exactly one fires the intent directly, and none does nothing.
     */
    private fun onActionRequest(view: View, id: Int, data: PersonData) {
        val myActivity = activity ?: return
        when(id){
            R.id.action_phone -> {

                val phonenum = data.phones.toTypedArray()
                if ( phonenum.size > 1 ) {
                    val builder = androidx.appcompat.app.AlertDialog.Builder(myActivity)
                    builder.setTitle("Choose a phone number")
                    // which is the tapped row index; for example, with phones ["111", "222"],
                    // tapping the second row sends ACTION_DIAL with tel:222, which opens the
                    // dialer without placing a call.
                    builder.setItems(phonenum) { _, which ->
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phonenum[which]}"))
                        viewModel.actionRequest(intent)
                    }
                    builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                    // Re-enables the tapped button however the chooser closes: a pick, Cancel,
                    // back or an outside tap, since setCancelable(true) allows the last two.
                    builder.setOnDismissListener { view.isEnabled = true }
                    builder.setCancelable(true)
                    Dialogs.showAndAutomaticlyDismissInOnStop(lifecycle, builder.create())
                }  else if ( phonenum.size == 1 ) {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phonenum[0]}"))
                    viewModel.actionRequest(intent)
                }
            }
            R.id.action_message -> {

                val phonenum = data.phones.toTypedArray()
                if ( phonenum.size > 1 ) {
                    val builder = androidx.appcompat.app.AlertDialog.Builder(myActivity)
                    builder.setTitle("Choose a phone number")
                    builder.setItems(phonenum) { _, which ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:${phonenum[which]}"))
                        viewModel.actionRequest(intent)
                    }
                    builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                    builder.setOnDismissListener { view.isEnabled = true }
                    builder.setCancelable(true)
                    Dialogs.showAndAutomaticlyDismissInOnStop(lifecycle, builder.create())
                }  else if ( phonenum.size == 1 ) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:${phonenum[0]}"))
                    viewModel.actionRequest(intent)
                }
            }
            R.id.action_email -> {

                val emails = data.emails.toTypedArray()
                if ( emails.size > 1 ) {
                    val builder = androidx.appcompat.app.AlertDialog.Builder(myActivity)
                    builder.setTitle("Choose an email")
                    builder.setItems(emails){ _, which ->
                        viewModel.actionRequest(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${emails[which]}")))
                    }
                    builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                    builder.setOnDismissListener { view.isEnabled = true }
                    builder.setCancelable(true)
                    Dialogs.showAndAutomaticlyDismissInOnStop(lifecycle, builder.create())

                } else if ( emails.size == 1 ) {
                    viewModel.actionRequest(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${emails[0]}")))
                }
            }
        }
    }
}
