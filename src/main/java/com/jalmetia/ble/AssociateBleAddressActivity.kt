/*
 * Walks the user through linking one BLE MAC address with the OS through CompanionDeviceManager,
 * then reports success to BleManager. onCreate first checks existing associations and then waits
 * on the phone's Bluetooth state stream. Once Bluetooth is on, initBleOsScan starts a scan
 * filtered to that address, a found device opens the system chooser, and onActivityResult records
 * the chosen address and finishes. A declined dialog or a scan failure starts the scan again, and
 * back presses and outside touches are ignored, so the screen stays until an association exists.
 */
package com.jalmetia.ble

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.view.Window
import androidx.annotation.RequiresApi
import com.syroza.getLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

internal open class AssociateBleAddressActivity : Activity() {

    companion object {
        private const val ASSOCIATE_REQUEST_CODE = 754

        @JvmStatic
        fun createIntent(context: Context, bleMacAddress: String): Intent {
            val intent = Intent(context, AssociateBleAddressActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("bleMacAddress", bleMacAddress)
            return intent
        }
    }

    /**
     * Read lazily from the intent on first use; a missing extra throws, so intents must come from
     * createIntent.
     */
    private val bleMacAddress by lazy {
        intent.getStringExtra("bleMacAddress") ?: throw RuntimeException("intents to this activity should only be created via the static fun AssociateBleAddressActivity.createIntent(...)")
    }

    private val bag: CompositeDisposable = CompositeDisposable()
    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_associate_ble_address)

        // Together with the no-op onBackPressed, this keeps the dialog-like screen open until
        // association finishes.
        setFinishOnTouchOutside(false)

        if (checkIfAllIsWellAndFinish()) {
            return
        }

        val bleManager = BleManager.getInstance()

        // The stream keeps emitting for the activity's life, so after the enable request below, a
        // later true emission starts the scan.
        bag.add(bleManager.phoneState.isPhoneBleEnabledRx()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { isPhoneBleEnabled ->
                    if (isPhoneBleEnabled) {
                        initBleOsScan(bleMacAddress)
                    } else {
                        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        startActivity(enableBtIntent)
                    }
                })
    }

    private fun checkIfAllIsWellAndFinish(): Boolean {
        // associations lists the MAC addresses already linked to this app, so a match skips the
        // scan entirely.
        if (deviceManager.associations.contains(bleMacAddress)) {
            BleManager.getInstance().onDeviceAssociatedWithOs(bleMacAddress)
            finish()
            return true
        }

        return false
    }

    /**
     * Rechecks associations on every attempt, since this is re-entered after a failure and after a
     * declined dialog.
     */
    private fun initBleOsScan(bleMacAddress: String) {
        if (checkIfAllIsWellAndFinish()) {
            return
        }

        getLogger().verbose("will init ble association process")

        val scanFilter = ScanFilter.Builder().setDeviceAddress(bleMacAddress).build()
        val filter = BluetoothLeDeviceFilter.Builder()
                .setScanFilter(scanFilter)
                .build()

        // setSingleDevice(true) asks the system to present only the one matching device rather
        // than a list.
        val pairingRequest = AssociationRequest.Builder()
                .addDeviceFilter(filter)
                .setSingleDevice(true)
                .build()

        val pairingCallback = object : CompanionDeviceManager.Callback() {
            override fun onDeviceFound(chooserLauncher: IntentSender) {
                getLogger().verbose("did find ble device, will init association dialog")
                // The system dialog's result comes back to onActivityResult under
                // ASSOCIATE_REQUEST_CODE.
                startIntentSenderForResult(chooserLauncher, ASSOCIATE_REQUEST_CODE, null, 0, 0, 0)
            }

            override fun onFailure(error: CharSequence?) {
                getLogger().error("couldn't associate android OS with Ble device", RuntimeException(error?.toString() ?: ""))
                // A failed scan starts a new attempt immediately with the same address.
                initBleOsScan(bleMacAddress)
            }
        }

        deviceManager.associate(pairingRequest, pairingCallback, null)
    }

    @SuppressLint("NewApi")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != ASSOCIATE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            if (resultCode == Activity.RESULT_OK) {
                getLogger().verbose("did finish association dialog with true")

                // For BLE filters the chosen device arrives as a ScanResult; the activity reports
                // its address and finishes only when that extra is present.
                val deviceToPair = data?.getParcelableExtra<ScanResult>("android.companion.extra.DEVICE")
                if (deviceToPair != null) {
                    BleManager.getInstance().onDeviceAssociatedWithOs(deviceToPair.device.address)
                    finish()
                }
            } else {
                // association was not approved, retry
                initBleOsScan(bleMacAddress)
            }
        }
    }

    override fun onBackPressed() {
        // don't allow back clicks
    }

    override fun onDestroy() {
        bag.dispose()
        super.onDestroy()
    }

    /**
     * Fetched from the system on each access; the API guard reflects that CompanionDeviceManager
     * needs Android O.
     */
    private val deviceManager: CompanionDeviceManager
        @RequiresApi(api = Build.VERSION_CODES.O)
        get() = getSystemService(CompanionDeviceManager::class.java)
}
