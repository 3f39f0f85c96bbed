/*
 * Hooks into the content provider lifecycle only to create BleManager and initialize BleInvoker
 * when the app process starts; every data method is a stub returning null or zero.
 */
package com.jalmetia.ble

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.jalmetia.ble.invoker.BleInvoker

internal class BleInitContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Without an Application context, this returns false and skips all BLE setup.
        val app = (context?.applicationContext as? Application) ?: return false
        // BleManager is created with the default config before BleInvoker.init runs.
        BleManager.createInstance(app, BleConfig.createDefault())
        BleInvoker.getInstance().init()
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
