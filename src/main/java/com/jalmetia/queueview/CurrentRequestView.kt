/*
 * Shows the request that is currently in progress, with its path, its method and a running timer
 * of how long it has been active, and hides itself when there is none. update records the start
 * time and raises a flag, both held in atomic fields. A repeating animator reads both on every
 * frame and writes the elapsed time into the timer text. The animator starts at construction, is
 * canceled on detach and is restarted on attach. In the layout editor, a fixed sample request
 * fills the view.
 */
package com.jalmetia.queueview

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalmetia.ble.invoker.ARMRequest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Each constructor inflates the same layout into this view and then sets up the ticker. The
 * animator field is already initialized when these bodies run, because Kotlin property
 * initializers run right after the super call.
 */
class CurrentRequestView : ConstraintLayout {
    constructor(context: Context) : super(context) {
        View.inflate(getContext(), R.layout.view_current_request, this)
        initAnimator()
        // Only in the layout editor: a fixed sample request fills the preview, so the path and
        // method are not empty.
        if (isInEditMode) {
            update(
                ARMRequest(
                    null,
                    "/API/V2/get/something",
                    "GET",
                    listOf(),
                    null,
                    mapOf(),
                    mapOf(),
                    "application\\json",
                    arrayOf()
                )
            )
        }
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        View.inflate(getContext(), R.layout.view_current_request, this)
        initAnimator()
        if (isInEditMode) {
            update(
                ARMRequest(
                    null,
                    "/API/V2/get/something",
                    "GET",
                    listOf(),
                    null,
                    mapOf(),
                    mapOf(),
                    "application\\json",
                    arrayOf()
                )
            )
        }
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr) {
        View.inflate(getContext(), R.layout.view_current_request, this)
        initAnimator()
        if (isInEditMode) {
            update(
                ARMRequest(
                    null,
                    "/API/V2/get/something",
                    "GET",
                    listOf(),
                    null,
                    mapOf(),
                    mapOf(),
                    "application\\json",
                    arrayOf()
                )
            )
        }
    }

    /**
     * One instance is kept for the view's lifetime so the same animator can be canceled on detach
     * and restarted on attach.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f)

    /**
     * The animator only serves as a per-frame tick. Its value is ignored, and it repeats forever
     * to refresh the elapsed time on every frame. It is stopped while the view is detached.
     */
    private fun initAnimator() {
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.duration = 1000L

        animator.addUpdateListener {
            // While no request is active, frames are skipped and the last written time stays as it
            // was.
            if (!currentlyHavingRequest.get()) {
                return@addUpdateListener
            }
            val cur = System.currentTimeMillis()
            val start = requestStartTime.get()
            // For example, a request started at 10,000 ms and a frame at 12,345 ms pass 2,345 to
            // asMillisecTime.
            val asTime = asMillisecTime(cur - start)
            val asTextView = findViewById<TextView>(R.id.textViewRunningTime)
            asTextView.text = asTime
        }
        animator.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The isStarted check keeps the first attach from starting again an animator that
        // initAnimator already started.
        if (!animator.isStarted) animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Written by update and read on each frame. The construction-time default is never displayed,
     * because the flag stays false until update sets both.
     */
    internal val requestStartTime = AtomicLong(System.currentTimeMillis())
    internal val currentlyHavingRequest = AtomicBoolean(false)

    fun update(request: ARMRequest?) {
        if (request != null) {
            // The start is reset before the flag is raised, so a frame that sees the flag measures
            // from this request's start.
            requestStartTime.set(System.currentTimeMillis())
            currentlyHavingRequest.set(true)
            visibility = View.VISIBLE
            val path = findViewById<TextView>(R.id.textViewPath)
            path.text = request.path
            val method = findViewById<TextView>(R.id.textViewMethod)
            method.text = request.method
        } else {
            currentlyHavingRequest.set(false)
            // INVISIBLE keeps the view's space in the layout, so neighbouring views don't shift as
            // requests come and go.
            visibility = View.INVISIBLE
        }
    }
}
