/*
 * Tracks and changes the social-network login for one external tag source through the backend API,
 * reporting each step as a status posted to the inherited LiveData. Providers are cached per
 * origin name by newInstance, which starts a status fetch only the first time a name is seen.
 * fetchStatus waits for the handshake connection and then reads a map of backend source keys to
 * flags. setCredentials posts a login and maps the reply's enum to a status, and disconnect
 * deletes the connection. Each of these three calls posts Checking first, so observers see
 * Checking before the outcome.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.android.volley.Response
import com.google.common.reflect.TypeToken
import com.syroza.logger
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.ControlLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.encodeStrings
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.interfaces.faces.TagsProviderInterface
import com.rest.api.JsonUtil
import com.rest.model.ARMSocialConnectParams
import com.rest.model.ARMSocialNetworkLoginStatus
import io.reactivex.disposables.CompositeDisposable

/**
 * The constructor is private, so instances are built by newInstance in the companion.
 */
open class GeneralTagsProvider private constructor(open val origin: ExternalTagSource): BaseProvider(origin)
{

    /**
     * Collects the subscriptions made by fetchStatus so they can be disposed of together.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun fetchStatus() {
        _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Checking)
        // When not connected, this posts an Error but does not return. The Rx wait below still
        // runs, so a later connection replaces the Error with the fetched status.
        if (!HandshakeLogic.isConnected()) {
            logger.warning("Can't check login status. MyMe is not connected. Please connect your MyMe")
            _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("Can't check login status. MyMe is not connected. Please connect your MyMe"))
        }

        // filter plus take(1) waits for the first true connection value and then completes, so the
        // API request fires at most once per fetchStatus call.
        HandshakeLogic.isConnectedRx()
                .filter { it }
                .take(1)
                .subscribe {
                    ControlLogic.getInstance().api.socialStatusGet(Response.Listener {
                        // A null body is reported with the same message the error listener uses.
                        if (it == null) {
                            _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("error from arm when trying to fetch social status"))
                            return@Listener
                        }

                        logger.verbose("fetched social status successfully")

                        // The body is read as a JSON object from backend source key to login flag.
                        // Only the entry under this origin's toBackendConvention() key is used.
                        val result: Map<String, Boolean> = JsonUtil.getGson().fromJson(it,
                                object : TypeToken<Map<String, Boolean>>() {}.type)
                        val status: Boolean? = result[origin.toBackendConvention()]
                        // An absent key is reported as an Error, not as NotLoggedIn.
                        if (status != null) {
                            logger.verbose("status of ${origin.tagName}$status")
                            _loggedIn.postValue(convertBooleanToEnum(status))
                        } else {
                            _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("no origin in dictionary status"))
                        }

                    }, Response.ErrorListener {
                        _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("error from arm when trying to fetch social status"))
                        return@ErrorListener
                    })
                }.disposedBy(compositeDisposable)
    }

    /**
     * Sends a login for this origin. The outcome arrives asynchronously as a posted status, never
     * as a return value.
     */
    fun setCredentials(userName: String, password: String) {
        logger.verbose("${origin.tagName} will send credentials. userName: $userName")
        _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Checking)

        val params = ARMSocialConnectParams()
        params.setUserName(userName)
        // The password goes through encodeStrings with an empty second argument before sending,
        // while the user name is sent as given.
        params.setPassword(encodeStrings(password, ""))
        params.setSocialType(origin.convertToARMSocialType())
        ControlLogic.getInstance().api.socialConnectPost(params, Response.Listener<ARMSocialNetworkLoginStatus> { status: ARMSocialNetworkLoginStatus ->
            logger.verbose("Login request sent successfully")
            // connected maps to LoggedIn, and invalid_password and other_failure get their own
            // messages. Any other login status gets a combined message.
            if (status.loginStatus == ARMSocialNetworkLoginStatus.LoginStatusEnum.connected) {
                _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.LoggedIn)
            } else if (status.loginStatus == ARMSocialNetworkLoginStatus.LoginStatusEnum.invalid_password) {
                _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("Please check the username and password and try again later."))
            } else if (status.loginStatus == ARMSocialNetworkLoginStatus.LoginStatusEnum.other_failure) {
                _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("Please check your internet connection and your MyMe wifi connectivity and try again later."))
            } else {
                _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("Please check the username and password, and the internet connections. and try again later."))
            }
        },
                Response.ErrorListener{
            // A request failure gets a generic message whatever the error contains.
            _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error("Error attempting login to social network"))
        })
    }

    /**
     * Asks the backend to delete this origin's social connection. Success posts NotLoggedIn, and
     * failure posts the error's message or "disconnect failed".
     */
    override fun disconnect() {
        _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Checking)
        ControlLogic.getInstance().api.socialDeleteDelete(
                origin.convertToARMSocialType(),
                Response.Listener<String> {
                    logger.verbose("disconnect request sent successfully")
                    _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.NotLoggedIn)
                },
                Response.ErrorListener { e ->
                    _loggedIn.postValue(TagsProviderInterface.LoggedInStatusEnum.Error(e.message?: "disconnect failed"))
                }
        )
    }

    companion object {
        // watch out: if multi thread scenario is required then this map should be secured (async tasks, defer io tasks, etc)
        private val instances: MutableMap<String, GeneralTagsProvider> = mutableMapOf()

        /**
         * Returns the cached provider for origin.name, creating it and starting fetchStatus only
         * when it is absent. Later calls with the same name return the same object without
         * fetching again.
         */
        fun newInstance(origin: ExternalTagSource): GeneralTagsProvider{
            if (!instances.containsKey(origin.name) || instances[origin.name] == null) {
                instances[origin.name] = GeneralTagsProvider(origin)
                instances[origin.name]!!.fetchStatus()
            }

            return instances[origin.name]!!
        }
    }
}
