package com.zaldevio

import com.interfaces.Invoker
import com.rest_registration.api.DefaultApi

/**
 * Holds the handshake and registration api. Kotlin callers read it as NWManager.api; the app sets
 * it up through NWManager.getInstance().init(...).
 */
object NWManager {
    lateinit var api: DefaultApi
        private set

    fun getInstance() = this

    /**
     * Until a call with loggedIn true, reading api throws UninitializedPropertyAccessException.
     */
    fun init(loggedIn: Boolean, invoker: Invoker) {
        if (loggedIn) {
            api = DefaultApi(invoker)
        }
    }
}
