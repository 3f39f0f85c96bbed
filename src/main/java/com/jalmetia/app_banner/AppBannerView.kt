/*
 * Shows a banner inside a ConstraintLayout. It combines AppBannerData.currentBannerRx with a local
 * dismissed-id subject and, on the main thread, fades main_layout in or out. The flags isHidden,
 * animatingShow and animatingHide stop a show or hide from starting while one is running or when
 * the view is already in that state. Registered OnBannerAnimationListeners receive each nonzero
 * animation fraction with the banner's color level, and get onHide once a hide finishes. Tapping
 * the banner marks its id as dismissed, which hides it. The subscription is cleared on detach and
 * recreated on reattach.
 */
package com.jalmetia.app_banner

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.interfaces.generic.Optional

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

import kotlinx.android.synthetic.main.banner_layout.view.*

class AppBannerView : ConstraintLayout {
    private val ANIMATION_DURATION = 400L

    // Starts true so that the first showBanner passes the guard in animateVisibilityToShow.
    private var isHidden = true
    private var animatingHide = false
    private var animatingShow = false

    // While this is null, both show and hide do nothing. The end of a hide sets it back to null.
    internal var currentBanner: AppBannerData.BannerData? = null
    // Holds the id of the tapped banner, or an empty Optional. It is a BehaviorSubject so the
    // click handler can read the current value.
    internal val dismissedIdRx : BehaviorSubject<Optional<Int>> = BehaviorSubject.create()

    /**************************************
     ******* Constructor *********
     **************************************/

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.banner_layout, this)
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(context, R.layout.banner_layout, this)
        init()
    }

    /**************************************
     ******* Animation *********
     **************************************/

    internal  fun showBanner(currentBanner : AppBannerData.BannerData) {
        // Background and text are set before the visibility guard. A new banner that arrives while
        // one is showing swaps its content without animating again.
        main_layout.background = ContextCompat.getDrawable(context, currentBanner.messageData.colorLevel.getColor())
        content.text = currentBanner.messageData.text
        this.currentBanner = currentBanner
        // A banner already marked displayed gets a duration of 0 and appears at once.
        animateVisibilityToShow(performAnimation = !currentBanner.isDisplayed)
    }

    /**
     * Method to animate the view to hide state if the current [colorLevel] is not null.
     */
    internal fun hideBanner(completion: (() -> Unit)? = null) {
        if(isHidden || animatingHide) return
        // With no current banner or color level, no animation starts and completion never runs.
        this.currentBanner?.messageData?.colorLevel?.let { currentColorLevel ->
            animatingHide = true
            main_layout.animate()
                .alpha(0f)
                .setUpdateListener { animator: ValueAnimator ->
                    val fraction = 1 - animator.animatedFraction
                    if(fraction == 0f) return@setUpdateListener //Avoid alpha updates as we know what the alpha value is in the end.
                    // The fraction is reversed so listeners see it fall as the banner fades out.
                    // An animatedFraction of 0.25 reports 0.75.
                    displayListeners.forEach { it.onUpdateAnimation(fraction, currentColorLevel) }
                }
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(p0: Animator?) {
                        isHidden = true
                        animatingHide = false
                        currentBanner = null
                        // Completion runs before the view goes GONE and before listeners get
                        // onHide.
                        completion?.invoke()
                        main_layout.visibility = View.GONE
                        displayListeners.forEach { it.onHide() }
                    }
                    // A cancel only clears the flag. isHidden and currentBanner stay as they were,
                    // so a later hide can start again.
                    override fun onAnimationCancel(p0: Animator?) { animatingHide = false }
                    override fun onAnimationRepeat(p0: Animator?) { }
                    override fun onAnimationStart(p0: Animator?) { }
                }).setDuration(ANIMATION_DURATION).start()
        }
    }

    private fun animateVisibilityToShow(performAnimation: Boolean) {
        if(!isHidden || animatingShow) return
        this.currentBanner?.messageData?.colorLevel?.let { currentColorLevel ->
            animatingShow = true
            // isHidden flips before the fade finishes, so hideBanner may be called while a show is
            // still running.
            isHidden = false
            main_layout.visibility = View.VISIBLE
            main_layout.animate()
                .alpha(1f)
                .setUpdateListener { animator: ValueAnimator ->
                    val fraction = animator.animatedFraction
                    if(fraction == 0f) return@setUpdateListener //Avoid alpha updates as we know what the alpha value is in the end.
                    displayListeners.forEach { it.onUpdateAnimation(fraction, currentColorLevel) }
                }
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator?) { animatingShow = false }
                    override fun onAnimationCancel(animation: Animator?) { animatingShow = false }
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationStart(animation: Animator?) {}
                }).setDuration(if(performAnimation) ANIMATION_DURATION else 0L).start()
        }
    }

    /**************************************
     ******* Listeners & Delegates *********
     **************************************/
    private val displayListeners = mutableListOf<OnBannerAnimationListener>()

    fun addDisplayListener(listener: OnBannerAnimationListener) {
        displayListeners.add(listener)
    }

    fun removeDisplayListener(listener: OnBannerAnimationListener) {
        displayListeners.remove(listener)
    }

    /**************************************
     ******* Other Methods / Views *********
     **************************************/
    private val bag = CompositeDisposable()

    private fun init() {
        subscribeToBanners()
        dismissedIdRx.onNext(Optional(null))
        // Seeding the subject after subscribing lets combineLatest make its first emission.
        main_layout.visibility = View.GONE

        main_layout.setOnClickListener {
            // Taps are ignored while a dismissed id is set, that is, within 5000 ms of the last
            // accepted tap.
            if(dismissedIdRx.value?.value != null) return@setOnClickListener
            // If no banner is current, this publishes an empty Optional, which means nothing is
            // dismissed.
            dismissedIdRx.onNext(Optional(currentBanner?.id))
            // Clear the dismissed id again after 5 seconds
            Handler().postDelayed({ dismissedIdRx.onNext(Optional(null)) }, 5000)
        }
    }

    private fun subscribeToBanners() {
        // combineLatest emits only after both sources have a value, which is why dismissedIdRx is
        // seeded in init().
        bag.add(Observables.combineLatest(AppBannerData.currentBannerRx, dismissedIdRx)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (bannerOpt, isDismissOpt) ->
                val banner = bannerOpt.value
                val dismissedId = isDismissOpt.value
                if(banner != null) {
                    // A dismissed banner is hidden, and only after the fade is it marked not
                    // displayed.
                    if(dismissedId != null && banner.id == dismissedId) {
                        hideBanner { AppBannerData.updateIsDisplay(banner.id, false) }
                        return@subscribe
                    }
                    showBanner(currentBanner = banner)
                    // Later emissions of this same banner pass performAnimation as false and so
                    // skip the fade.
                    banner.isDisplayed = true
                } else {
                    hideBanner()
                }
            }
        )
    }

    /**************************************
     ******* Life Cycle *********
     **************************************/
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // An empty bag means a detach cleared it. This avoids a second subscription on the first
        // attach after init.
        if(bag.size() == 0) subscribeToBanners()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        hideBanner()
        bag.clear()
    }
}
