/*
 * A tag provider publishes its login state as LiveData; fetchStatus and disconnect are the calls
 * that act on it.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

import androidx.lifecycle.LiveData
import com.syroza.logger

interface TagsProviderInterface {
    val loggedIn: LiveData<LoggedInStatusEnum>

    fun fetchStatus()

    fun disconnect()

    /**
     * Default mapping: true gives LoggedIn, false NotLoggedIn.
     */
    fun convertBooleanToEnum(b: Boolean): LoggedInStatusEnum = if (b) {
        LoggedInStatusEnum.LoggedIn
    } else {
        LoggedInStatusEnum.NotLoggedIn
    }

    sealed class LoggedInStatusEnum {
        object LoggedIn : LoggedInStatusEnum()
        object NotLoggedIn : LoggedInStatusEnum()
        object Checking : LoggedInStatusEnum()
        data class Error(val error: String) : LoggedInStatusEnum() {
            /**
             * Creating any Error logs its message as a warning.
             */
            init {
                logger.warning(error)
            }
        }
    }
}
