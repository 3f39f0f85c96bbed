/*
 * Animates two images orbiting opposite each other around a center image, at one full turn per
 * second, and can swap the drawable on all three. A repeating animator sweeps an angle from 0 to
 * 2π. On each frame the sine and cosine of that angle become constraint biases, which setParams
 * writes into each orbiting child's layout params. No animator is created in the layout editor.
 * Otherwise the animator is canceled on detach and restarted on attach.
 */
package com.jalmetia.queueview

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.cos
import kotlin.math.sin

class CyclesView : ConstraintLayout {
    /**
     * Null in the layout editor, where no animation is built; the attach and detach hooks then do
     * nothing.
     */
    private var orbitAnimator: ValueAnimator? = null

    constructor(context: Context) : super(context) {
        View.inflate(getContext(), R.layout.view_cycles, this)
        if (!isInEditMode) {
            // A linear sweep from 0 to 2π over 1000 ms, repeated forever, gives a steady angle of
            // one turn per second.
            val animator = ValueAnimator.ofFloat(0f, 2 * Math.PI.toFloat())
            animator.repeatCount = ValueAnimator.INFINITE
            animator.duration = 1000L
            animator.interpolator = LinearInterpolator()
            animator.addUpdateListener {
                val radians = (it.animatedValue as Float).toDouble()
                // Shifting and halving maps sine and cosine from -1..1 into the 0..1 bias range.
                // At 0 rad, circle 1 sits at x 1.0, y 0.5; at π/2 it sits at x 0.5, y 1.0.
                val circle1yBias = (sin(radians).toFloat() + 1f) / 2f
                val circle1xBias = (cos(radians).toFloat() + 1f) / 2f
                // Mirroring both biases around 0.5 places circle 2 opposite circle 1 through the
                // center. For example, when circle 1 is at x 1.0, y 0.5, circle 2 is at x 0.0, y
                // 0.5.
                val circle2xBias = 1f - circle1xBias
                val circle2yBias = 1f - circle1yBias
                setParams(findViewById(R.id.circling_1), circle1xBias, circle1yBias)
                setParams(findViewById(R.id.circling_2), circle2xBias, circle2yBias)
            }
            animator.start()
            orbitAnimator = animator
        }
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(
        context,
        attributeSet
    ) {
        View.inflate(getContext(), R.layout.view_cycles, this)
        if (!isInEditMode) {
            // Same orbit setup as the one-argument constructor: one turn per second, with the
            // second circle mirrored.
            val animator = ValueAnimator.ofFloat(0f, 2 * Math.PI.toFloat())
            animator.repeatCount = ValueAnimator.INFINITE
            animator.duration = 1000L
            animator.interpolator = LinearInterpolator()
            animator.addUpdateListener {
                val radians = (it.animatedValue as Float).toDouble()
                val circle1yBias = (sin(radians).toFloat() + 1f) / 2f
                val circle1xBias = (cos(radians).toFloat() + 1f) / 2f
                val circle2xBias = 1f - circle1xBias
                val circle2yBias = 1f - circle1yBias
                setParams(findViewById(R.id.circling_1), circle1xBias, circle1yBias)
                setParams(findViewById(R.id.circling_2), circle2xBias, circle2yBias)
            }
            animator.start()
            orbitAnimator = animator
        }
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet,
        defStyleAttr: Int
    ) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        View.inflate(getContext(), R.layout.view_cycles, this)
        if (!isInEditMode) {
            // Same orbit setup as the one-argument constructor.
            val animator = ValueAnimator.ofFloat(0f, 2 * Math.PI.toFloat())
            animator.repeatCount = ValueAnimator.INFINITE
            animator.duration = 1000L
            animator.interpolator = LinearInterpolator()
            animator.addUpdateListener {
                val radians = (it.animatedValue as Float).toDouble()
                val circle1yBias = (sin(radians).toFloat() + 1f) / 2f
                val circle1xBias = (cos(radians).toFloat() + 1f) / 2f
                val circle2xBias = 1f - circle1xBias
                val circle2yBias = 1f - circle1yBias
                setParams(findViewById(R.id.circling_1), circle1xBias, circle1yBias)
                setParams(findViewById(R.id.circling_2), circle2xBias, circle2yBias)
            }
            animator.start()
            orbitAnimator = animator
        }
    }

    /**
     * The view must be a direct child of a ConstraintLayout, or the cast throws. Assigning
     * layoutParams back requests a new layout so the changed biases take effect.
     */
    internal fun setParams(view: View, horizontalBias: Float, verticalBias: Float) {
        val params = view.layoutParams as ConstraintLayout.LayoutParams
        params.horizontalBias = horizontalBias
        params.verticalBias = verticalBias
        view.layoutParams = params
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only an animator that is not already running is restarted, so the first attach doesn't
        // repeat the constructor's start.
        orbitAnimator?.let { if (!it.isStarted) it.start() }
    }

    override fun onDetachedFromWindow() {
        // Canceling stops the per-frame layout updates while the view is detached.
        orbitAnimator?.cancel()
        super.onDetachedFromWindow()
    }

    fun colorify(bypassMode: Boolean) {
        // The chosen drawable is applied to the center point and to both orbiting circles.
        val resource = if (bypassMode) R.drawable.circle_bypass else R.drawable.circle_normal
        findViewById<ImageView>(R.id.center_point).setImageResource(resource)
        findViewById<ImageView>(R.id.circling_1).setImageResource(resource)
        findViewById<ImageView>(R.id.circling_2).setImageResource(resource)
    }
}
