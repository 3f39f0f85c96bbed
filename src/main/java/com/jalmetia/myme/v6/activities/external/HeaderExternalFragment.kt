/*
 * Shows the login header for one external tag source: its name, logo, status text, a spinner, and
 * login or logout buttons. The source arrives as an enum name in the arguments that newInstance
 * sets. onCreateView parses it before anything else and throws if it is absent. The fragment
 * shares the activity-scoped view model, passes it the source, and redraws through updateUi
 * whenever the observed login status changes. Button clicks go back to the view model.
 */
package com.jalmetia.myme.v6.activities.external

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.syroza.logger
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.interfaces.faces.TagsProviderInterface
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs

class HeaderExternalFragment : Fragment(), View.OnClickListener {

    companion object {

        /**
         * Creates a new instance of the [HeaderExternalFragment] fragment for the given source.
         *
         * @param source with source info
         * @return the created fragment
         */
        fun newInstance(source: String) =
            HeaderExternalFragment().apply {
                // The source is stored under the activity's SOURCE_TYPE key, which onCreateView
                // reads back.
                arguments = Bundle().apply {
                    putString(ExternalTagActivity.SOURCE_TYPE, source)
                }
            }
    }
    private lateinit var rootView: View
    private lateinit var sourceType: ExternalTagSource
    lateinit var viewModel: ExternalViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        arguments?.getString(ExternalTagActivity.SOURCE_TYPE)?.also { sourceString ->
            rootView = inflater.inflate(R.layout.fragment_header_external, container, false)
            // enumValueOf throws if the string does not match an ExternalTagSource constant name.
            sourceType = enumValueOf(sourceString)
            rootView.findViewById<TextView>(R.id.name).text = sourceType.tagName
            rootView.findViewById<ImageView>(R.id.logo).setImageResource(ExternalViewModel.getDrawableByType(sourceType))
            rootView.findViewById<Button>(R.id.login_btn).setOnClickListener(this)
            rootView.findViewById<Button>(R.id.logout_btn).setOnClickListener(this)
            // The status starts as Checking, which shows the spinner and the login button until
            // the view model reports a status.
            updateUi(TagsProviderInterface.LoggedInStatusEnum.Checking)

            activity?.let {
                // The view model is scoped to the activity rather than the fragment, so it
                // outlives this view and is shared with anything else that asks the same activity.
                viewModel = ViewModelProviders.of(it).get(ExternalViewModel::class.java)
                viewModel.setSource(sourceType)
                setLoading(true)
                viewModel.isLoggedIn().observe(this, object: Observer<TagsProviderInterface.LoggedInStatusEnum> {
                    override fun onChanged(lise: TagsProviderInterface.LoggedInStatusEnum?) {
                        if (lise != null) {
                            updateUi(lise)
                        }
                    }
                })
            }

        } ?: throw RuntimeException("can't open ExternalTagActivity without a SOURCE TYPE")

        return rootView
    }

    /**
     * Any status other than LoggedIn, including Checking and Error, shows the login button. Error
     * also opens a dialog with its message, and only Checking keeps the spinner shown.
     */
    private fun updateUi(lise: TagsProviderInterface.LoggedInStatusEnum) {
        val loggedIn = lise == TagsProviderInterface.LoggedInStatusEnum.LoggedIn
        rootView.findViewById<TextView>(R.id.status).text = getStatusText(loggedIn)
        rootView.findViewById<Button>(R.id.login_btn).visibility = if (loggedIn) View.GONE else View.VISIBLE
        rootView.findViewById<Button>(R.id.logout_btn).visibility = if (loggedIn) View.VISIBLE else View.GONE
        logger.verbose("Login status:  $lise")
        if (lise is TagsProviderInterface.LoggedInStatusEnum.Error) {
            Dialogs.showDialogWithNoButtons(requireContext(), lifecycle, "Something went wrong", lise.error)
            logger.warning(
                "Could not log in:\n${lise.error}"
            )
        }
        setLoading(lise == TagsProviderInterface.LoggedInStatusEnum.Checking)
    }

    private fun setLoading(flag: Boolean) {
        rootView.findViewById<ProgressBar>(R.id.loading).visibility = if (flag) View.VISIBLE else View.GONE
    }

    /**
     * Any click that is not on the login button, including one with a null view, is treated as
     * logout.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.login_btn) {  // The login button was clicked
            logger.verbose("Login button clicked")
            viewModel.logIn()
        } else {  // The logout button was clicked
            logger.verbose("Logout button clicked")
            viewModel.disconnect()
        }
    }

    private fun getStatusText(loggedin: Boolean) = if (loggedin) "Logged In" else "Not Logged In"

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
