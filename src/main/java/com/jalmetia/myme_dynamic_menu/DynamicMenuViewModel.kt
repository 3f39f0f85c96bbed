/*
 * Holds the current menu LiveData and the channels through which menu items ask the screen to show
 * dialogs, send BLE requests or update config values. The Factory picks the develop or production
 * config from the version string.
 */
package com.jalmetia.myme_dynamic_menu

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalmetia.logic_myme.helper.SignalToSingleListener

class DynamicMenuViewModel(private val isDevelop: Boolean = false) : ViewModel() {
    val currentMenu = DynamicMenuLiveData(isDevelop)

    val showDialogUserEnterValues = MutableLiveData<DynamicMenuUserInput.InputHandler>()

    val showDialogArmNeedsReset = SignalToSingleListener()

    val sendBleRequests = MutableLiveData<BleRequests>()

    val sendUpdateConfigRequests = MutableLiveData<UpdateConfigRequest>()


    data class BleRequests(val path: String, val methodType: String)
    data class UpdateConfigRequest(val dbKey: String, val newValue: String)


    class Factory(private val mymeVersion: String?) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Accepts DynamicMenuViewModel or any supertype of it, and anything else throws.
            if (!modelClass.isAssignableFrom(DynamicMenuViewModel::class.java)) {
                throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, " +
                        "I only know how to create 'DynamicMenuViewModel'!")
            }
            // For example, "1.2-DEV" lowercases to contain "dev" and gives true, while a null
            // version gives false.
            val isDevelop = mymeVersion?.toLowerCase()?.contains("dev") ?: false
            return DynamicMenuViewModel(isDevelop) as T
        }
    }
}
