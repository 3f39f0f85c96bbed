/*
 * Keeps this device's Google Drive link with a cloud server and publishes its state as LiveData.
 * Each action first asks ControlLogic's api for the device serial number, then sends one OkHttp
 * request whose HTTP method stands for the action. A single shared callback maps the method back
 * to an action and posts the result into _loggedIn and couldBeConflict. newInstance keeps one
 * instance and runs a Check when it first creates it.
 */
package com.jalmetia.logic_myme.repository.models.faces

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.syroza.logger
import com.jalmetia.logic_myme.ControlLogic
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.interfaces.faces.TagsProviderInterface
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class GoogleDriveTagsProvider private constructor() : BaseProvider(ExternalTagSource.GoogleDrive) {
    /**
     * Each action has its own HTTP method, so the callback can tell which action a response
     * belongs to from the request method alone.
     */
    enum class GoogleDriveActions {
        Login, Logout, Check
    }

    /**
     * Set to true only when a Check gets a status other than 200; nothing in this class sets it
     * back.
     */
    private val _couldBeConflict: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val couldBeConflict: LiveData<Boolean> get() = _couldBeConflict

    companion object {
        private var instance: GoogleDriveTagsProvider? = null
        fun newInstance(): GoogleDriveTagsProvider {
            if (instance == null) {
                logger.verbose("created instance")
                instance = GoogleDriveTagsProvider()
                instance?.fetchStatus()
            }
            logger.verbose("returned instance")
            return instance!!
        }
    }

    // The system property myme.cloud.url points the requests at another server (the local cloud
    // replacement), as AwsUploader's do; the server in the code stays the default.
    private var base_url: String = System.getProperty("myme.cloud.url", "https://cloud.example/") + "api/v07/google-auth"

    override fun fetchStatus() {
        apiRequests(action = GoogleDriveActions.Check)
    }

    fun login(serverCode: String) {
        logger.verbose("google drive: will send server code to acme cloud")
        apiRequests(action = GoogleDriveActions.Login, serverCode = serverCode)
    }

    override fun disconnect() {
        apiRequests(action = GoogleDriveActions.Logout)
    }

    /**
     * One callback serves every request and holds no state for any of them, which is why it works
     * out the action from the method.
     */
    private val apiCallback = object : Callback {
        // Reached when no HTTP response arrives, so it posts Error whatever the action was.
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("onFailure error is  ${e.message}"))
        }

        override fun onResponse(call: Call, response: Response) {
            // The status code is read before close; the request is still read afterwards to find
            // the method.
            val statusCode = response.code()
            response.close()
            val method = response.request().method()
            val action = getActionByMethod(method)
            logger.verbose("succeeded request $action to server with the response:\n${response}")
            when (action) {
                GoogleDriveActions.Login, GoogleDriveActions.Check -> {
                    // Only exactly 200 counts as logged in; a 201 from Login, for example, is
                    // treated as not logged in.
                    _loggedIn.postValue(convertBooleanToEnum(statusCode == 200))

                    // A Check answered with, say, 401 posts the not-logged-in state and also
                    // raises the conflict flag.
                    if(action == GoogleDriveActions.Check && statusCode != 200) {
                        logger.verbose("~~ Could be a conflict on Google Drive login")
                        _couldBeConflict.postValue(true)
                    }
                }
                GoogleDriveActions.Logout -> {
                    _loggedIn.postValue(
                        if (statusCode == 200) TagsProviderInterface.LoggedInStatusEnum.NotLoggedIn
                        else TagsProviderInterface.LoggedInStatusEnum.Error("Logout failed with status code $statusCode")
                    )
                }
                else -> {}
            }
        }
    }

    private fun apiRequests(action: GoogleDriveActions, serverCode: String? = null) {
        logger.verbose("will send an api request of action $action")
        // Posted before the serial lookup, so observers see a pending state until the callback or
        // an error listener posts the outcome.
        _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Checking)
        // the device serial number identifies this device at the cloud
        val listener = Listener<String> { deviceID: String? ->
            deviceID?: run {
                // With no serial number the let block below is skipped, so no request is sent.
                _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("can't get device id"))
            }
            deviceID?.let {
                logger.verbose("got device id $it, proceeding to send request to acme cloud")
                val method = getMethodByAction(actionGoogleDrive = action)
                val body = when(action) {
                    // For code "abc" and device "X1" the body is {"code":"abc","deviceId":"X1"}.
                    GoogleDriveActions.Login -> """{"code":"$serverCode","deviceId":"$it"}"""
                    else -> null
                }
                // Login posts to the base URL; Logout and Check go to the device's own path, for
                // example base_url/X1.
                val url = when(action) {
                    GoogleDriveActions.Login -> base_url
                    GoogleDriveActions.Logout -> "$base_url/$deviceID"
                    GoogleDriveActions.Check ->  "$base_url/$deviceID"
                }
                method?.let {
                    val client = OkHttpClient.Builder().build()
                    // Only Login has a body, so GET and DELETE are sent with a null body.
                    val requestBody = if(!body.isNullOrEmpty()) RequestBody.create(MediaType.parse("application/json"), body) else null
                    val request: Request = Request.Builder()
                        .url(url)
                        .method(method.uppercase(), requestBody)
                        .build()
                    client.newCall(request).enqueue(apiCallback)
                }
            }
        }
        // Called when the serial lookup fails; the status becomes Error and no request goes out.
        val errorListener = ErrorListener {
            _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("GoogleDriveTagsProvider:get device id " + it.message))
        }
        ControlLogic.getInstance().api.systemGetARMSeiralNumberGet(listener, errorListener)
    }

    private fun getMethodByAction(actionGoogleDrive: GoogleDriveActions): String? {
        return when(actionGoogleDrive) {
            GoogleDriveActions.Logout -> "delete"
            GoogleDriveActions.Login -> "post"
            GoogleDriveActions.Check -> "get"
        }
    }

    /**
     * Works as the inverse of getMethodByAction and ignores case; the callback does nothing for a
     * null result.
     */
    fun getActionByMethod(method: String): GoogleDriveActions? {
        return when (method.lowercase()) {
            "post" -> GoogleDriveActions.Login
            "delete" -> GoogleDriveActions.Logout
            "get" -> GoogleDriveActions.Check
            else -> {
                null
            } // Unsupported or unknown method
        }
    }
}
