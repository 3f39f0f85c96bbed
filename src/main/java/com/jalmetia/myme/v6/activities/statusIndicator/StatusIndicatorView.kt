/*
 * A compound status bar that shows the battery percentage, a charging icon, a BLE connection
 * colour and an activity indicator while the invoker is sending or receiving. Each source is an Rx
 * stream observed on the main thread, because the callbacks write to views. The subscriptions are
 * collected in one CompositeDisposable. They start in init, are cleared when the view is detached,
 * and are started again on attach if the bag is empty.
 */
package com.jalmetia.myme.v6.activities.statusIndicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.interfaces.enums.InvokerState
import com.jalmetia.ble.BleManager
import com.jalmetia.ble.connecting.BleConnector
import com.jalmetia.ble.invoker.BleInvoker
import com.jalmetia.logic_common.SystemLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.status_indicator_layout.view.*

class StatusIndicatorView : ConstraintLayout  {
    // Holds every live subscription. Its size is also used as the "already listening" check in
    // onAttachedToWindow.
    private val bag = CompositeDisposable()

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    // Runs after either constructor's super call. The layout must be inflated into this view
    // first, so that the synthetic view references used by initAnimation and startListening exist.
    init {
        ViewGroup.inflate(getContext(), R.layout.status_indicator_layout,this)

        initAnimation()
        startListening()
    }


    private fun initAnimation () {
        // Fades from 0 to 0.5 alpha in 700 ms, then back in reverse, repeating without end: one
        // full pulse lasts 1.4 s.
        val alphaAnimation = AlphaAnimation(0f, 0.5f)
        alphaAnimation.duration = 700
        alphaAnimation.repeatMode = Animation.REVERSE
        alphaAnimation.repeatCount = Animation.INFINITE

        api_status.animation = alphaAnimation
    }


    private fun startListening () {
        SystemLogic.getInstance().batteryRx
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // A null value clears the text; for example, 85 is shown as "85%".
                val value = it.value
                if (value != null) {
                    battery_text.text = "$value%"
                } else {
                    battery_text.text = ""
                }
            }
            .disposedBy(bag)

        SystemLogic.getInstance().chargerStateRx
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // A null value is treated like false, so the charging icon is hidden.
                val value = it.value
                if (value != null) {
                    charging.visibility = if (value) View.VISIBLE else View.GONE
                } else {
                    charging.visibility = View.GONE
                }
            }
            .disposedBy(bag)

        BleManager.getInstance().connectionDetails
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val colorRes = when (it) {
                    BleConnector.State.UNDEFINED -> R.color.red
                    BleConnector.State.DISCONNECTED -> R.color.red
                    BleConnector.State.CONNECTING -> R.color.yellow
                    BleConnector.State.WAITING_PAIR -> R.color.blue_900

                    BleConnector.State.CONNECTED -> R.color.green

                    //Fall into blue
                    BleConnector.State.REQUESTING_MTU,
                    BleConnector.State.DISCOVERING_SERVICES,
                    BleConnector.State.SETTING_ARM_TIME,
                    BleConnector.State.PINGING_READ,
                    BleConnector.State.SUBSCRIBING,
                    BleConnector.State.WAITING_CLEAR_GARBAGE -> R.color.blue_200

                    // Null, meaning no connection state, gets gray rather than the red used for
                    // UNDEFINED.
                    null -> R.color.gray600
                }

                ble_status.setColorFilter(ContextCompat.getColor(context, colorRes))
            }
            .disposedBy(bag)

        // Maps each state to "busy" (SENDING or RECEIVING). distinctUntilChanged then emits only
        // on changes, so SENDING followed by RECEIVING stays a single true and does not reshow the
        // wrapper.
        BleInvoker.getInstance().invokerStateRx
            .map { listOf(InvokerState.SENDING, InvokerState.RECEIVING).contains(it) }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it) {
                    startApiAnimation ()
                } else {
                    stopApiAnimation ()
                }
            }
            .disposedBy(bag)

    }


    private fun startApiAnimation( ) {
        api_status_wrapper.visibility = View.VISIBLE
    }

    private fun stopApiAnimation() {
        api_status_wrapper.visibility = View.GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // init has already subscribed, so the first attach sees a non-empty bag and does not
        // subscribe twice. After a detach has emptied the bag, reattaching subscribes again.
        if (bag.size() == 0) startListening()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // clear() disposes the subscriptions but keeps the bag usable, unlike dispose(). This lets
        // startListening add new subscriptions after a reattach.
        bag.clear()
    }

}
