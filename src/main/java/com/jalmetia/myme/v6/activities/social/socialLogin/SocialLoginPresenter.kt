/*
 * Drives the social login screen: subscribe maps the type string to an ExternalTagSource and
 * styles the fragment, login validates the fields and hands the credentials to the provider for
 * that source, and the provider's loggedIn LiveData feeds back into progress, error dialogs or
 * navigation. subscribe must run before login, because login and the observer both read type.
 */
package com.jalmetia.myme.v6.activities.social.socialLogin

import androidx.lifecycle.Observer
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.interfaces.faces.TagsProviderInterface.LoggedInStatusEnum
import com.jalmetia.logic_myme.repository.models.faces.GeneralTagsProvider
import com.jalmetia.myme.v6.activities.external.ExternalViewModel
import com.jalmetia.myme.v6.activities.social.SocialRxEvents

class SocialLoginPresenter(val view: SocialLoginFragment) {

    lateinit var type: ExternalTagSource

    fun subscribe(type: String) {
        this.type = getSocialEnumFromString(type)
        when (this.type) {
            ExternalTagSource.GooglePhotos -> view.initGoogleUI()
            ExternalTagSource.Facebook -> view.initFacebookUI()
            ExternalTagSource.LinkedIn -> view.initLinkedInUI()
            else -> {}
        }
    }

    private fun getSocialEnumFromString(type: String): ExternalTagSource {
        // Matching is exact and case-sensitive; any other value, such as an empty string, falls
        // back to GoogleDrive, for which subscribe leaves the UI unchanged.
        return when (type) {
            "Google" -> ExternalTagSource.GooglePhotos
            "Facebook" -> ExternalTagSource.Facebook
            "LinkedIn" -> ExternalTagSource.LinkedIn
            else -> ExternalTagSource.GoogleDrive
        }
    }

    fun login(userName: String, password: String) {
        // Empty fields only get warnings, both at once when both are empty, and no request is
        // made.
        if (userName.isEmpty() || password.isEmpty()) {
            if (userName.isEmpty()) view.setUserNameWarning()
            if (password.isEmpty()) view.setPasswordWarning()
            return
        }

        startProgress()
        // The network's one provider is observed once, from the first attempt on and before
        // credentials are set, so each attempt's status changes are handled once.
        val provider = GeneralTagsProvider.newInstance(type)
        // LiveData counts an observer as active only while its owner is at least started.
        if (!provider.loggedIn.hasActiveObservers()) observeOnLoginStatus(provider)
        provider.setCredentials(userName, password)
    }

    private fun observeOnLoginStatus(provider: GeneralTagsProvider) {
        // Bound to the fragment as lifecycle owner, so updates stop once it is destroyed.
        provider.loggedIn.observe(view, Observer { loggedIn ->
            loggedIn?.let {
                when (loggedIn) {
                    LoggedInStatusEnum.LoggedIn -> {
                        // On success the connection is saved under the source's backend name and 1
                        // is published; the progress bar stays shown.
                        ExternalViewModel.saveSocialConnection(type.toBackendConvention(), true)
                        SocialRxEvents.instance.nextScreen.onNext(1)
                    }
                    LoggedInStatusEnum.NotLoggedIn -> stopProgress()
                    LoggedInStatusEnum.Checking -> startProgress()
                    is LoggedInStatusEnum.Error -> {
                        stopProgress()
                        view.openDialogWithError(loggedIn.error)
                    }
                }
            }
        })
    }

    private fun startProgress() {
        view.hideMainButton()
        view.showProgressBar()
    }

    private fun stopProgress() {
        view.showMainButton()
        view.hideProgressBar()
    }

    fun backButtonClicked() {
        SocialRxEvents.instance.nextScreen.onNext(-3)
    }
}
