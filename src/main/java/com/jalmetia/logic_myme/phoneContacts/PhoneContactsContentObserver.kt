/*
 * Forwards content-change notifications to a callback; the no-argument Handler binds to the
 * constructing thread's Looper, where onChange then runs.
 */
package com.jalmetia.logic_myme.phoneContacts

import android.database.ContentObserver
import android.os.Handler

internal class PhoneContactsContentObserver(private val doOnChange: () -> Unit) : ContentObserver(Handler()) {
    // Calls doOnChange whenever the observed content changes

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        doOnChange()
    }
}
