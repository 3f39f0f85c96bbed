/*
 * Keeps one serial id in the default shared preferences and mirrors it in a BehaviorSubject, so
 * callers can read it at once or wait for it. init must run first, because it sets the preferences
 * field that registerSerial and deleteSerial write through.
 */
package com.jalmetia.logic_myme.serialId

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.syroza.getLogger
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

object MyMeSerialIdManager {

    private lateinit var sp: SharedPreferences
    private val disposables = CompositeDisposable()
    private var _rx = BehaviorSubject.create<String>()

    /**
     * Emits the current id at once if one is held, and otherwise the next id registered.
     */
    @JvmStatic
    fun getSerialId(): Single<String> = _rx.take(1).singleOrError()

    @JvmStatic
    fun getCurrentSerialId(): String? = _rx.value

    fun init(context: Context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context)
        val serialId = sp.getString(serial,null)
        serialId?.let { _rx.onNext(it) }
    }

    @JvmStatic
    fun registerSerial(serialId: String) {
        getLogger().verbose("got myme serialId $serialId")
        sp.edit().putString(serial, serialId).apply()
        _rx.onNext(serialId)
    }

    @JvmStatic
    fun deleteSerial() {
        getLogger().verbose("deleting serialId ${_rx.value}")
        sp.edit().remove(serial).apply()
        // The fresh subject drops the cached id, so getCurrentSerialId returns null until
        // registerSerial runs again.
        _rx = BehaviorSubject.create()
    }

    private const val serial = "com.jalmetia.myme.serial_id"
}
