/*
 * Holds registration state and makes the register, confirm and email-sending calls, reporting each
 * outcome through HandshakeManager.instance.updateChanges or updateChangesError instead of
 * returning it. handleRegistrationStatus is called during the handshake and turns the server
 * status into a ConnectionResult, where null means no step remains. The email sends can be
 * deferred through an AppReadyToSendVerificationCode hook. If the hook is set, the Runnable is
 * handed to whenAppReady; otherwise it runs at once.
 */
package com.zaldevio

import com.android.volley.Response
import com.syroza.logger
import com.rest_registration.model.ARMRegistrationStatus
import com.rest_registration.model.InlineResponse200

class RegistrationManager private constructor() {
    companion object {
        val instance = RegistrationManager()
    }

    /**
     * This is assigned only from a handshake's registration status and is readable but not
     * writable from outside.
     */
    var hiddenEmail: String? = null
        private set
    /**
     * This is set by registerWithEmail and cleared by cancelRegistration.
     */
    var email: String? = null
        private set
    /**
     * When this is null, email sends run immediately on the calling thread.
     */
    private var appReadyToSendVerificationCode: AppReadyToSendVerificationCode? = null

    fun setAppReadyToSendVerificationCode(appReadyToSendVerificationCode: AppReadyToSendVerificationCode?) {
        this.appReadyToSendVerificationCode = appReadyToSendVerificationCode
    }

    fun handleRegistrationStatus(armRegistrationStatus: ARMRegistrationStatus): ConnectionResult? {
        // hiddenEmail is overwritten for every status, including a null one.
        hiddenEmail = armRegistrationStatus.email
        // The cases map as follows: unregistered_unauthenticated gives needsEmail;
        // registered_unauthenticated starts an email send and gives needsVerification;
        // registered_authenticated gives null; a null status gives an error.
        return when (armRegistrationStatus.status) {
            ARMRegistrationStatus.StatusEnum.unregistered_unauthenticated -> {
                // User hasn't registered yet
                ConnectionResult.needsEmail
            }
            ARMRegistrationStatus.StatusEnum.registered_unauthenticated -> {
                // User registered, need email confirmation
                sendVerificationCodeEmail()
                ConnectionResult.needsVerification
            }
            ARMRegistrationStatus.StatusEnum.registered_authenticated -> {
                // nothing to do
                null
            }
            null -> {
                logger.warning("RegistrationStatus is invalid")
                ConnectionResult.error("RegistrationStatus is invalid")
            }
        }
    }

    fun registerWithEmail(email: String) {
        this.email = email
        // On success, needsVerification is published; on failure, an error is published with
        // fallback text.
        NWManager.api.userRegisterPost(email,
            Response.Listener<String> { response ->
                ARMRegistrationStatus().setEmail(email)
                HandshakeManager.instance.updateChanges(ConnectionResult.needsVerification)
            },
            Response.ErrorListener { error ->
                HandshakeManager.instance.updateChangesError(error.message ?: "Error trying to register user")
            })
    }

    /**
     * This only clears local state and publishes needsEmail; no network call is made.
     */
    fun cancelRegistration() {
        email = null
        HandshakeManager.instance.updateChanges(ConnectionResult.needsEmail)
    }

    fun confirm(code: String) {
        NWManager.api.userConfirmPost(code,
            Response.Listener<InlineResponse200> { response ->
                val result = response.result
                // A null result is only logged, so that response produces no ConnectionResult.
                if (result == null) {
                    logger.warning("got null result from myme. ignoring")
                } else {
                    when (result) {
                        InlineResponse200.ResultEnum.success -> {
                            HandshakeManager.instance.updateChanges(ConnectionResult.success)
                        }
                        InlineResponse200.ResultEnum.wrong_key -> {
                            HandshakeManager.instance.updateChanges(ConnectionResult.wrongKey)
                        }
                    }
                }
            },
            Response.ErrorListener { error ->
                HandshakeManager.instance.updateChangesError(error.message ?: "Error trying to confirm code")
            })
    }

    fun resendVerificationCodeEmail() {
        // The Runnable reads the email property when it runs, so a deferred send uses whatever
        // value email holds at that moment.
        val sendEmailCode : Runnable = Runnable {
        NWManager.api.userRegisterPost(
            email,
            Response.Listener<String> { response ->
                HandshakeManager.instance.updateChanges(ConnectionResult.needsVerification)
            },
            Response.ErrorListener { error ->
                HandshakeManager.instance.updateChangesError(
                    error.message ?: "Error trying to send verification code" )
            })
        }
        // Copying the property into a local val lets Kotlin smart-cast it to non-null for the
        // call.
        val appReady = appReadyToSendVerificationCode
        if (appReady != null) {
            appReady.whenAppReady(sendEmailCode)
        } else {
            sendEmailCode.run()
        }
    }

    /**
     * A successful send publishes nothing here, because the caller already returns
     * needsVerification. Only failures are reported, through updateChangesError.
     */
    private fun sendVerificationCodeEmail() {
        val sendEmailCode : Runnable = Runnable {
            NWManager.api.userRegisterPost(
                null,
                Response.Listener<String> { response ->

                },
                Response.ErrorListener { error ->
                    HandshakeManager.instance.updateChangesError(
                        error.message ?: "Error trying to send verification code" )
                })
        }
        val appReady = appReadyToSendVerificationCode
        if (appReady != null) {
            appReady.whenAppReady(sendEmailCode)
        } else {
            sendEmailCode.run()
        }
    }
}
