/*
 * Hosts DynamicMenuFragment and acts on the requests the shared DynamicMenuViewModel publishes as
 * LiveData. onCreate builds the view model from the version name in the launching intent, then
 * subscribes five observers before adding the fragment: one shows the reset notice, one shows an
 * input dialog, one sends a BLE call, one sends a config write, and one sets the screen title.
 * Input and config requests are set back to null once handled, so a value that LiveData redelivers
 * is not acted on twice. Back presses climb to the parent menu, and onStop dismisses every dialog
 * still tracked in openDialogs.
 */
package com.jalmetia.myme.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.android.volley.Response
import com.interfaces.helpers.Pair
import com.syroza.logger
import com.jalmetia.ble.invoker.BleInvoker
import com.jalmetia.logic_myme.ControlLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme_dynamic_menu.DynamicMenuItem
import com.jalmetia.myme_dynamic_menu.DynamicMenuUserInput
import com.jalmetia.myme_dynamic_menu.DynamicMenuViewModel

class DynamicMenuActivity : MasterActivity(){

    companion object {
        val MYME_VERSION_KEY = "myme_version"

        /**
         * Callers should launch the screen through this method so the version extra that onCreate
         * reads for the view model factory is present.
         */
        fun createIntent(context: Context, mymeVersionName: String): Intent{
            val intent = Intent(context, DynamicMenuActivity::class.java)
            intent.putExtra(MYME_VERSION_KEY, mymeVersionName)
            return intent
        }
    }

    /**
     * Each dialog is added when shown and removed from its button handlers, so onStop can dismiss
     * whatever is still on screen.
     */
    val openDialogs = arrayListOf<DialogInterface>()

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.details("MyMe general settings")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynamic_menu)

        // The factory receives the version extra, which may be null if the intent was built
        // without createIntent.
        val vm: DynamicMenuViewModel = ViewModelProviders.of(
                this,
                DynamicMenuViewModel.Factory(
                        intent.getStringExtra(
                                MYME_VERSION_KEY
                        )
                )
        ).get(DynamicMenuViewModel::class.java)

        // All observers are registered before the fragment is added, so requests the fragment
        // triggers already have a listener.
        listenToArmNeedsResetDialogRequests(vm)
        listenToInputDialogRequests(vm)
        listenToSendBleRequestsRequests(vm)
        listenToSendBleConfigRequests(vm)
        listenToTopMenuChanges(vm)

        // The fragment is added on every onCreate, including after a configuration change.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_container, DynamicMenuFragment())
        transaction.commit()
    }

    private fun listenToArmNeedsResetDialogRequests(vm: DynamicMenuViewModel) {
        // Null values are skipped, so a request only opens a dialog once the view model sets a
        // non-null value.
        vm.showDialogArmNeedsReset.observe(this, Observer{
            it?.let {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Arm Needs Reset")
                builder.setMessage("Your MyMe will need to reset for those changes to take effect")
                builder.setPositiveButton(android.R.string.ok){dialog, id ->
                    dialog.dismiss()
                    openDialogs.remove(dialog)
                }
                val dialog = builder.create()
                openDialogs.add(dialog)
                dialog.show()
            }
        })
    }

    private fun listenToInputDialogRequests(vm: DynamicMenuViewModel) {
        vm.showDialogUserEnterValues.observe(this, Observer{
            // The emitted value supplies the hint, initial text, title, input type and the
            // callback that receives the entered text.
            it?.let {handler ->
                val newValue = EditText(this)
                newValue.hint = handler.inputDialogHint(this)
                newValue.setText(handler.inputDialogInitialMsg(this))
                // NUMERIC and PASSWORD change the keyboard and masking; any other type leaves the
                // EditText's default input type.
                when(handler.inputType) {
                    DynamicMenuUserInput.Type.NUMERIC -> newValue.inputType = InputType.TYPE_CLASS_NUMBER
                    DynamicMenuUserInput.Type.PASSWORD -> newValue.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    else -> {/* The default */}
                }

                val builder = AlertDialog.Builder(this)
                builder.setTitle(handler.inputDialogTitle(this))
                builder.setView(newValue)
                builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                    openDialogs.remove(dialog)
                    // Clearing the LiveData means an observer that resubscribes, for example after
                    // recreation, is not handed the same request and does not reopen the dialog.
                    vm.showDialogUserEnterValues.postValue(null)
                    dialog.dismiss()
                    // The text is read after dismissal and passed on unvalidated, so the handler
                    // must accept any string, including an empty one.
                    handler.onInputReceived(newValue.text.toString())
                }
                builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    openDialogs.remove(dialog)
                    vm.showDialogUserEnterValues.postValue(null)
                    dialog.cancel()
                }
                val dialog = builder.create()
                openDialogs.add(dialog)
                dialog.show()
            }
        })
    }

    private fun listenToSendBleRequestsRequests(vm: DynamicMenuViewModel) {
        vm.sendBleRequests.observe(this, Observer {
            // Each request's path and method go to BleInvoker with the API's base path, an empty
            // parameter list, an empty JSON object body and empty header maps. The outcome is only
            // logged.
            it?.let {request ->
                BleInvoker
                        .getInstance()
                        .invokeAPI(
                            ControlLogic.getInstance().api.basePath,
                            request.path,
                            request.methodType,
                            ArrayList<Pair>(),
                            "{}",
                            HashMap<String, String>(),
                            HashMap<String, String>(),
                            "application/json",
                            arrayOf(),
                            Response.Listener {
                                logger.verbose("ble request returned ok! ${request.path}")
                            },
                            Response.ErrorListener { error ->
                                error?.let { logger.warning("ble request returned error - ${request.path}", it) }
                            }
                        )
            }
        })
    }

    private fun listenToSendBleConfigRequests(vm: DynamicMenuViewModel) {
        vm.sendUpdateConfigRequests.observe(this, Observer {
            // dbKey and newValue are written through configSetValuePut.
            it?.let {request ->
                ControlLogic
                    .getInstance()
                    .api
                    .configSetValuePut(
                            request.dbKey,
                            request.newValue,
                            Response.Listener {
                                // The request is cleared on success and on error alike, so a
                                // redelivered value never resends the same write.
                                vm.sendUpdateConfigRequests.postValue(null)
                            },
                            Response.ErrorListener {
                                vm.sendUpdateConfigRequests.postValue(null)
                            }
                    )
            }
        })
    }

    private fun listenToTopMenuChanges(vm: DynamicMenuViewModel) {
        vm.currentMenu.observe(this, Observer{
            // The title follows every non-null menu change, including those made in onBackPressed.
            it?.let {title = it.title()}
        })
    }

    override fun onBackPressed() {
        // Called without a factory, this returns the instance that onCreate already created for
        // this activity.
        val vm = ViewModelProviders.of(this).get(DynamicMenuViewModel::class.java)
        // Back moves up one menu level while a parent exists. The activity only closes from the
        // top menu.
        if (vm.currentMenu.value?.parent() != null)
        {
            vm.currentMenu.value = vm.currentMenu.value?.parent()
        }
        else {
            super.onBackPressed()
        }
    }

    override fun onStop() {
        // Dialogs are dismissed before stopping so none stays attached to an activity that is no
        // longer visible.
        openDialogs.forEach { it.dismiss() }
        super.onStop()
    }
}
