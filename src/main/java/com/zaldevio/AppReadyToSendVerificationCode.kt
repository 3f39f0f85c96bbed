/*
 * Single-method contract that hands a Runnable to an implementer through whenAppReady.
 */
package com.zaldevio

interface AppReadyToSendVerificationCode {
    fun whenAppReady(runnable: Runnable)
}
