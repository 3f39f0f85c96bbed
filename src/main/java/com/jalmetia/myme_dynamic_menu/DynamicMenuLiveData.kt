/*
 * Loads the dynamic menu while the LiveData has active observers. After the handshake reports a
 * connection, it requests the develop or production config, turns each returned entry into an item
 * under an "Arm Settings" submenu, and posts that submenu. Going inactive ends the wait, posts
 * null and cancels the pending request.
 */
package com.jalmetia.myme_dynamic_menu

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.android.volley.Response
import com.syroza.logger
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.ControlLogic
import io.reactivex.disposables.Disposable

class DynamicMenuLiveData(val isDevelop: Boolean) : MutableLiveData<DynamicMenuItem>() {
    private var disposable: Disposable? = null


    override fun onActive() {
        // Drops any earlier wait, so repeated activation never leaves two subscriptions.
        disposable?.dispose()
        disposable = null
        // Only the first true connection state passes, so each activation sends at most one
        // request.
        disposable = HandshakeLogic.isConnectedRx()
                .filter { it }
                .take(1)
                .subscribe {
                    if (isDevelop) {
                        ControlLogic.getInstance().api.configGetConfigGet(
                                Response.Listener<List<Any>> { handleApiResponse(it) },
                                Response.ErrorListener { error -> logger.warning("error dynamic menu", error) })
                    } else {
                        ControlLogic.getInstance().api.configGetConfigProdGet(
                                Response.Listener<List<Any>> { handleApiResponse(it) },
                                Response.ErrorListener { error -> logger.warning("error dynamic menu", error) })
                    }
                }

    }

    /**
     * Each entry is cast to a string-keyed map, and entries for which parseOneMenuItem returns
     * null are left out.
     */
    @Suppress("UNCHECKED_CAST")
    private fun handleApiResponse(list: List<Any?>) {
        Log.d("config", list.toString())

        val menu = MenuItemSubMenu(null, "Arm Settings")
        menu.children.addAll(
                list.mapNotNull {
                    val item = DynamicMenuCreator.parseOneMenuItem(it as Map<String, Any?>, menu)
                    return@mapNotNull item
                })

        postValue(menu)
    }

    override fun onInactive() {
        disposable?.dispose()
        postValue(null)
        ControlLogic.getInstance().cancelDynamicMenuRequest()
    }

}
