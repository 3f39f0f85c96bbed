/*
 * Collects a name, a phone number (or an e-mail address, once the title has been tapped enough)
 * and two consent checkboxes, and passes them to a RegistrationPresenter. The fragment creates the
 * presenter in onViewCreated, subscribes it in onStart and unsubscribes it in onStop. On view
 * teardown it also unregisters the presenter from connection results. Field text and checkbox
 * states survive recreation because onSaveInstanceState and initFields use matching bundle keys.
 * The public show, hide, error, progress and dialog methods are the screen operations available to
 * callers outside the fragment.
 */
package com.jalmetia.myme.v6.activities.onboarding.registration

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.android.volley.VolleyError
import com.syroza.logger
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.CommonDialogs
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

open class RegistrationFragment : Fragment() {

    /**
     * Stays false until the title-tap listener switches the phone field's input type; its current
     * value goes with each makeRegistration call.
     */
    private var isEmailHackActivated: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_handshake_registration, container, false)
    }

    private lateinit var presenter: RegistrationPresenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Creating the presenter through the overridable factory lets a subclass supply its own
        // presenter type; it exists before onStart subscribes it.
        presenter = getRegistrationPresenter()

        initFields(savedInstanceState)
    }

    /**
     * Override point for a subclass whose presenter overrides onRegistrationSucceeded.
     */
    protected open fun getRegistrationPresenter() = RegistrationPresenter(this)

    /**
     * These keys must match the ones read in initFields. The view is dereferenced with !!, so this
     * expects the view to still exist when state is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("name input", view!!.findViewById<EditText>(R.id.name_input).text.toString())
        outState.putString( "phone input", view!!.findViewById<EditText>(R.id.phone_input).text.toString())
        outState.putBoolean("checkbox", view!!.findViewById<CheckBox>(R.id.checkBox_terms).isChecked)
        outState.putBoolean("checkbox_analytics", view!!.findViewById<CheckBox>(R.id.checkBox_analytics).isChecked)
        super.onSaveInstanceState(outState)
    }

    /**
     * Subscribing here and unsubscribing in onStop limits presenter work to the period when the
     * fragment is started.
     */
    override fun onStart() {
        presenter.subscribe()
        super.onStart()
    }

    override fun onStop() {
        presenter.unsubscribe()
        super.onStop()
    }

    /**
     * This runs once per view lifetime. In addition to unsubscribing, it drops the presenter's
     * connection-result registration.
     */
    override fun onDestroyView() {
        presenter.unregisterConnectionResult()
        presenter.unsubscribe()

        super.onDestroyView()
    }


    private fun initFields(savedInstanceState: Bundle?) {
        view!!.findViewById<EditText>(R.id.name_input).setText(savedInstanceState?.getString("name input"))
        view!!.findViewById<EditText>(R.id.phone_input).setText(savedInstanceState?.getString("phone input"))
        // With no saved state, the terms box starts unchecked and the analytics box starts
        // checked. The text fields receive null, which a TextView shows as empty.
        view!!.findViewById<CheckBox>(R.id.checkBox_terms).isChecked = savedInstanceState?.getBoolean("checkbox") ?: false
        view!!.findViewById<CheckBox>(R.id.checkBox_analytics).isChecked = savedInstanceState?.getBoolean("checkbox_analytics") ?: true
    }

    /**
     * The tap count is kept for the fragment's life and is not reset. Past the threshold, every
     * further tap reapplies the e-mail input type.
     */
    private var titleClickCount = 0

    // Tapping the title more than 10 times lets the phone field take an e-mail address instead
    fun initEmailHack() {
        view!!.findViewById<TextView>(R.id.title).setOnClickListener {
            titleClickCount++
            if (titleClickCount > 10){
                view!!.findViewById<EditText>(R.id.phone_input).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                isEmailHackActivated = true
            }
        }
    }

    /**
     * The click handler reads the field values at click time, not at setup. It forwards them, with
     * the e-mail flag, to makeRegistration without validating them here.
     */
    fun initMainButtonClickListener(){

        view!!.findViewById<Button>(R.id.main_button).setOnFirstClickListener(
            View.OnClickListener {

                var phoneInput = view!!.findViewById<EditText>(R.id.phone_input).text.toString()
                var nameInput = view!!.findViewById<EditText>(R.id.name_input).text.toString()
                var checkBoxChecked = view!!.findViewById<CheckBox>(R.id.checkBox_terms).isChecked
                var checkBoxCheckedAnalytics = view!!.findViewById<CheckBox>(R.id.checkBox_analytics).isChecked
                presenter.makeRegistration(phoneInput, nameInput, checkBoxChecked, checkBoxCheckedAnalytics, isEmailHackActivated)

        }, lifecycle)
    }

    /**
     * Both country getters query TelephonyManager on every read and upper-case the result, so "de"
     * becomes "DE". Because they use requireContext, they throw if the fragment is detached.
     */
    val networkCountryIso: String get() {
        val telephonyManager = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager
        return telephonyManager.networkCountryIso.toString().toUpperCase()
    }

    val simCountryIso: String get() {
        val telephonyManager = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager
        return telephonyManager.simCountryIso.toString().toUpperCase()
    }

    fun initTermsAndConditionsClickedListener() {
        view!!.findViewById<TextView>(R.id.terms_of_use).setOnFirstClickListener(
            View.OnClickListener {
                // The URL comes from the presenter's eula. Opening it hands the page to whichever
                // app handles ACTION_VIEW for that URI.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(presenter.eula.urlString))
                startActivity(browserIntent)
            }, lifecycle)
    }

    /**
     * Both error setters blink the hint and then turn it red. The colour stays red afterwards,
     * since nothing in this class restores it.
     */
    internal fun setErrorOnPhone() {

        view!!.findViewById<EditText>(R.id.phone_input).apply {

            val hint = getString(R.string.phone_is_required)
            makeResponsiveBlink(this, hint)
            setHintTextColor(ContextCompat.getColor(context, R.color.red))
        }
    }

    internal fun setErrorOnName() {
        view!!.findViewById<EditText>(R.id.name_input)!!.apply {

            val hint = getString(R.string.name_is_required)
            makeResponsiveBlink(this, hint)
            setHintTextColor(ContextCompat.getColor(context, R.color.red))
        }
    }

    /**
     * The hint is cleared at once and restored after 50 ms, so showing the same error hint again
     * still gives a visible flicker. Observable.timer emits on a background scheduler, so the hint
     * is set through post, which runs on the view's UI thread.
     */
    private fun makeResponsiveBlink(editText: EditText, hintText: String) {
        editText.hint = ""

        Observable.timer(50, TimeUnit.MILLISECONDS)
            .doOnNext {
                editText.post { editText.hint = hintText }
            }
            .subscribe()
    }

    fun showMainButton() {
        val mainButton = view!!.findViewById<Button>(R.id.main_button)
        mainButton.visibility = View.VISIBLE
    }

    private fun hideMainButton() {
        val mainButton = view!!.findViewById<Button>(R.id.main_button)
        mainButton.visibility = View.GONE
    }

    fun showTermsOfUse() {
        val termsOfUse = view!!.findViewById<TextView>(R.id.terms_of_use)
        termsOfUse.visibility = View.VISIBLE
    }

    fun hideTermsOfUse() {
        val termsOfUse = view!!.findViewById<TextView>(R.id.terms_of_use)
        termsOfUse.visibility = View.GONE
    }

    fun showTermsCheckBox() {
        val checkTerms = view!!.findViewById<CheckBox>(R.id.checkBox_terms)
        checkTerms.visibility = View.VISIBLE
    }

    fun hideTermsCheckBox() {
        val checkTerms = view!!.findViewById<CheckBox>(R.id.checkBox_terms)
        checkTerms.visibility = View.GONE
    }

    private fun showAnalyticsText() {
        val analyticsText = view!!.findViewById<TextView>(R.id.analytics_text)
        analyticsText.visibility = View.VISIBLE
    }

    private fun hideAnalyticsText() {
        val analyticsText = view!!.findViewById<TextView>(R.id.analytics_text)
        analyticsText.visibility = View.GONE
    }

    private fun showAnalyticsCheckBox() {
        val checkTerms = view!!.findViewById<CheckBox>(R.id.checkBox_analytics)
        checkTerms.visibility = View.VISIBLE
    }

    private fun hideAnalyticsCheckBox() {
        val checkTerms = view!!.findViewById<CheckBox>(R.id.checkBox_analytics)
        checkTerms.visibility = View.GONE
    }

    fun setTermsOfUseAsLink() {
        view!!.findViewById<TextView>(R.id.terms_of_use).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Uses a neutral dialog with no title.
     */
    fun indicateNoCountryCodeInserted(){
        Dialogs.showNeutralDialog(requireContext(), lifecycle, null , "Couldn't complete registration.\nPlease check your network and try again.")
    }

    /**
     * The VolleyError is only logged; the user sees a generic dialog without its details.
     */
    fun showSomethingWentWrongDialog(error: VolleyError) {
        logger.warning("Couldn't mark eula as accepted", error)
        CommonDialogs.showSomethingUnexpectedHappenedDialog(requireContext(), lifecycle)
    }

    /**
     * The visible variant requires the progress bar to exist (!!), while the invisible variant
     * skips silently if it is missing.
     */
    fun setRegistrationProgressVisible() {
        view!!.findViewById<ProgressBar>(R.id.registration_progress)!!.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, unlike the GONE used for the registration
     * controls, so the bar's slot does not collapse.
     */
    fun setRegistrationProgressInvisible() {
        view!!.findViewById<ProgressBar>(R.id.registration_progress)?.visibility = View.INVISIBLE
    }

    /**
     * Hides all five registration controls with GONE. showRegistrationViews shows the same five,
     * so the two lists must be changed together.
     */
    fun hideViewsOnRegistrationInProgress() {
        hideMainButton()
        hideTermsOfUse()
        hideTermsCheckBox()
        hideAnalyticsText()
        hideAnalyticsCheckBox()
    }

    fun showRegistrationViews(){
        showMainButton()
        showTermsOfUse()
        showTermsCheckBox()
        showAnalyticsText()
        showAnalyticsCheckBox()
    }

    /**
     * No method in this class disables the button; this only turns it back on.
     */
    fun setMainButtonEnabled() {
        view!!.findViewById<Button>(R.id.main_button)?.let{
            it.isEnabled = true
        }
    }

    /**
     * Uses the same untitled neutral dialog as indicateNoCountryCodeInserted, with its text taken
     * from a string resource.
     */
    fun showAcceptEulaDialog() {
        Dialogs.showNeutralDialog(requireContext(), lifecycle,null,  getString(R.string.please_accept_tems_n_cond))
    }

    companion object

}
