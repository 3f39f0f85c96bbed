/*
 * Runs the handshake request against the server and publishes its outcome to subscribers through
 * three BehaviorSubjects: connection results, the EULA, and an optional pk value. doHandshake
 * reads the lateinit localMainApi and localIntents inside its response listener, so init must be
 * called before a response is handled. Registration calls are passed to RegistrationManager, which
 * reports back through updateChanges and updateChangesError, so every connection state flows
 * through the one connection-result stream.
 */
package com.zaldevio

import com.android.volley.Response
import com.interfaces.JalmetiaIntent
import com.syroza.logger
import com.rest_registration.model.ARMEula
import com.rest_registration.model.ARMIntent
import com.rest_registration.model.HandshakeResult
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The private constructor together with the companion's instance yields one shared manager, which
 * RegistrationManager also reaches directly.
 */
class HandshakeManager private constructor() {
    companion object {
        @JvmField
        val instance = HandshakeManager()

        fun getInstance() = instance
    }

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so a late observer still
     * receives the current state.
     */
    private val connectionResultRx = BehaviorSubject.create<ConnectionResult>()
    private val eulaReceivedRx = BehaviorSubject.create<ARMEula>()
    private val pkReceivedRx = BehaviorSubject.create<String>()

    /**
     * Reading either lateinit property before init throws UninitializedPropertyAccessException.
     */
    lateinit var localMainApi: String
    lateinit var localIntents: List<JalmetiaIntent>

    fun init(localMainApi: String, localIntents: List<JalmetiaIntent>) {
        this.localMainApi = localMainApi
        this.localIntents = localIntents
    }

    fun setAppReadyToSendVerificationCode(ready: AppReadyToSendVerificationCode) {
        RegistrationManager.instance.setAppReadyToSendVerificationCode(ready)
    }

    /**
     * These are typed as Observable, so callers can subscribe but cannot push values into the
     * subjects.
     */
    val onConnectionResultEvent: Observable<ConnectionResult>
        get() = connectionResultRx
    val onEulaReceivedEvent: Observable<ARMEula>
        get() = eulaReceivedRx
    val pkReceivedEvent: Observable<String>
        get() = pkReceivedRx

    /**
     * This is internal so RegistrationManager can publish its registration outcomes on the same
     * stream.
     */
    internal fun updateChanges(connectionResult: ConnectionResult) {
        connectionResultRx.onNext(connectionResult)
    }

    internal fun updateChangesError(error: String) {
        connectionResultRx.onNext(ConnectionResult.error(error))
    }

    /**
     * A null publicKey is sent as an empty string.
     */
    fun doHandshake(macAddress: String?, publicKey: String?, wifiResponseHandler: (isConnected: Boolean) -> Unit) {
        logger.verbose("will start handshake")
        NWManager.api.handshakeGet(macAddress, publicKey ?: "",
            Response.Listener<HandshakeResult> { response ->
                logger.verbose("got response from handshake:")
                // A null response only logs and returns, so no ConnectionResult, EULA or wifi
                // callback is produced for it.
                if (response == null) {
                    logger.error("null response from myme")
                    return@Listener
                }
                logger.verbose(response.toString())
                val isWifiConnected = response.isWifiConnected
                wifiResponseHandler(isWifiConnected)

                // The EULA is emitted before version validation, so it reaches subscribers even
                // when the result turns out to be needsUpgrade or an error.
                eulaReceivedRx.onNext(response.eula)

                response.pkValue?.let {
                    pkReceivedRx.onNext(it)
                }

                // The server's ARMIntents are adapted to JalmetiaIntent so they can be compared
                // against the locally declared intents.
                val apiVersionValidateResult = ApiValidator.validateVersions(
                    localMainApi,
                    response.apiVersion,
                    localIntents,
                    wrapArmIntents(response.intents)
                )

                // On a version mismatch, needsUpgrade is published and the registration status is
                // never examined.
                if (apiVersionValidateResult is ApiValidator.ApiVersionValidateResult.mismatch) {
                    updateChanges(ConnectionResult.needsUpgrade(apiVersionValidateResult))
                } else if (apiVersionValidateResult is ApiValidator.ApiVersionValidateResult.equal) {
                    // A non-null result (needsEmail, needsVerification or error) means a step
                    // remains, and success is suppressed. For example, registered_authenticated
                    // returns null, so success is emitted.
                    var registrationFinished = true
                    val connectionResult = RegistrationManager.instance.handleRegistrationStatus(response.registrationStatus)
                    if (connectionResult != null) {
                        updateChanges(connectionResult)
                        registrationFinished = false
                    }
                    if (registrationFinished) {
                        updateChanges(ConnectionResult.success)
                    }
                } else if (apiVersionValidateResult is ApiValidator.ApiVersionValidateResult.error) {
                    updateChangesError(apiVersionValidateResult.error)
                }
            },
            Response.ErrorListener { error ->
                updateChangesError(error.message ?: "Can't do handshake")
            })
    }

    fun register(email: String) {
        RegistrationManager.instance.registerWithEmail(email)
    }

    fun cancelRegistration() {
        RegistrationManager.instance.cancelRegistration()
    }

    fun confirm(code: String) {
        RegistrationManager.instance.confirm(code)
    }

    fun sendVerificationCode(){
        RegistrationManager.instance.resendVerificationCodeEmail()
    }

    /**
     * This reflects the email from the most recent handshake's registration status.
     */
    val emailRegisteredEmail: String?
        get() = RegistrationManager.instance.hiddenEmail

    /**
     * Each wrapper reads the armIntent's name and version on every call rather than copying them.
     */
    private fun wrapArmIntents(armIntents: List<ARMIntent>): List<JalmetiaIntent> {
        return armIntents.map { armIntent ->
            object:JalmetiaIntent{
                override fun getName(): String {
                    return armIntent.name
                }

                override fun getVersion(): String {
                    return armIntent.version
                }
            }
        }
    }

    enum class WifiConfigurationState {
        MISSING_INFO,
        CONFIGURED,
        NOT_CONFIGURED
    }
}
