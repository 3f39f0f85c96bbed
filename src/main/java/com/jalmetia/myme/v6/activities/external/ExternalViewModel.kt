/*
 * Drives one external tag source. setSource picks its tags provider, logIn posts an activity
 * request for the screen to start, and onNewActivityResult passes the result back to the provider.
 * setSource must run before any other instance method, because reading the lateinit source or
 * provider earlier throws. The companion keeps per-source connection flags in their own shared
 * preferences and builds the result intent that the login dialog returns.
 */
package com.jalmetia.myme.v6.activities.external

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.interfaces.extensions.spWithName
import com.syroza.logger
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.interfaces.faces.TagsProviderInterface
import com.jalmetia.logic_myme.repository.models.faces.GeneralTagsProvider
import com.jalmetia.logic_myme.repository.models.faces.GoogleDriveTagsProvider
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.app

/**
 * One external tag source: its login state through its tags provider, the login flow (Google
 * sign-in for Google Drive, the user name and password dialog for the others) and its tags.
 */
class ExternalViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var source: ExternalTagSource
    private lateinit var provider: TagsProviderInterface

    /** activities to start for a result; the result comes back through onNewActivityResult */
    val newActivityIsNeeded = MutableLiveData<NewActivityRequest>()

    /** Google Drive folders are imported by link from the menu */
    val shouldUseImportMenu: Boolean get() = source == ExternalTagSource.GoogleDrive

    fun setSource(source: ExternalTagSource) {
        this.source = source
        // GoogleDrive gets its own provider type and every other source gets the general one.
        // onNewActivityResult's casts depend on this pairing.
        provider = when (source) {
            ExternalTagSource.GoogleDrive -> GoogleDriveTagsProvider.newInstance()
            else -> GeneralTagsProvider.newInstance(source)
        }
    }

    fun isLoggedIn(): LiveData<TagsProviderInterface.LoggedInStatusEnum> = provider.loggedIn

    fun logIn() {
        val request = when (source) {
            ExternalTagSource.GoogleDrive -> {
                val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(getApplication<Application>().getString(R.string.google_server_client_id))
                    .build()
                // The server auth code is requested so that it can be handed to the provider once
                // sign-in returns.
                NewActivityRequest(GoogleSignIn.getClient(getApplication<Application>(), options).signInIntent, GOOGLE_SIGN_IN_REQUEST)
            }
            else -> NewActivityRequest(ExternalLoginDialogActivity.createIntent(source, getApplication()), LOGIN_REQUEST)
        }
        // postValue lets this run off the main thread. If several requests are posted before the
        // observer runs, it sees only the latest.
        newActivityIsNeeded.postValue(request)
    }

    fun onNewActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            GOOGLE_SIGN_IN_REQUEST -> {
                // A failed or cancelled sign-in leaves the task unsuccessful, so code is null and
                // only a warning is logged. resultCode is not checked for this request.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                val code = if (task.isSuccessful) task.result?.serverAuthCode else null
                if (code != null) {
                    (provider as GoogleDriveTagsProvider).login(code)
                } else {
                    logger.warning("Google sign-in gave no server code")
                }
            }
            // A cancelled dialog, or a result with no data, changes nothing. Missing extras are
            // passed on as empty strings.
            LOGIN_REQUEST -> if (resultCode == Activity.RESULT_OK && data != null) {
                (provider as GeneralTagsProvider).setCredentials(
                    data.getStringExtra(USER_NAME) ?: "",
                    data.getStringExtra(PASSWORD) ?: ""
                )
            }
        }
    }

    fun disconnect() {
        provider.disconnect()
    }

    @Suppress("UNCHECKED_CAST")
    fun getExternalTagsAsLiveData(): LiveData<List<ExternalTagData>> =
        Transformations.map(repo.external.getTagsAsLiveData(source) as LiveData<List<ExternalTagInterface>>) { tags ->
            tags.map { ExternalTagData(it.name, it.isActive, it) }
        }

    companion object {
        private const val GOOGLE_SIGN_IN_REQUEST = 9001
        private const val LOGIN_REQUEST = 9002
        private const val USER_NAME = "user_name"
        private const val PASSWORD = "password"
        private const val SOCIAL_SP = "social_connections"

        /**
         * This is a getter, so the preferences are looked up again on every use.
         */
        private val sp get() = app.spWithName(SOCIAL_SP)

        /** [type] is the source's backend name (ExternalTagSource.toBackendConvention) */
        fun isSocialConnected(type: String): Boolean = sp.getBoolean(type, false)

        /**
         * Keyed by the same backend name as isSocialConnected. apply writes in the background.
         */
        fun saveSocialConnection(type: String, connected: Boolean) {
            sp.edit().putBoolean(type, connected).apply()
        }

        /**
         * Removes the flags of every source at once.
         */
        fun clearSocialConnection() {
            sp.edit().clear().apply()
        }

        /**
         * These extras are read back by onNewActivityResult under LOGIN_REQUEST.
         */
        fun buildLoginResultIntent(userName: String, password: String): Intent =
            Intent().putExtra(USER_NAME, userName).putExtra(PASSWORD, password)

        /**
         * The when has no else branch, so any new ExternalTagSource value must get a case here for
         * this to compile.
         */
        fun getDrawableByType(sourceType: ExternalTagSource): Int = when (sourceType) {
            ExternalTagSource.Facebook -> R.drawable.facebook_logo
            ExternalTagSource.LinkedIn -> R.drawable.linkedin_logo
            ExternalTagSource.GoogleDrive -> R.drawable.google_drive_img
            ExternalTagSource.GooglePhotos -> R.drawable.google_logo
        }
    }
}
