/*
 * Keeps banners in a first-in, first-out queue and publishes the one on screen through a
 * BehaviorSubject of Optional, so new subscribers get the latest value and an empty Optional means
 * no banner. The head of the queue is the current banner; it stays in the queue until
 * removeMessage drops it. Removing the current banner clears the stream and shows the next head
 * one second later. The queue, id counter and subject are shared singleton state with no locking.
 */
package com.jalmetia.app_banner

import android.os.Handler
import android.os.Looper
import com.interfaces.generic.Optional
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object AppBannerData {

    enum class ColorLevel(private val color: Int) {
        SUCCESS(R.color.colorSuccess),
        DANGER(R.color.colorDanger),
        INFO(R.color.colorInfo),
        WARNING(R.color.colorWarning);

        fun getColor(): Int = color

        /**
         * Looks up the stored resource id, so INFO gives colorInfoDark; the else branch falls back
         * to white.
         */
        fun getDarker(): Int {
            return when (color) {
                R.color.colorSuccess -> R.color.colorSuccessDark
                R.color.colorInfo -> R.color.colorInfoDark
                R.color.colorDanger -> R.color.colorDangerDark
                R.color.colorWarning -> R.color.colorWarningDark
                else -> R.color.white
            }
        }
    }

    data class MessageData(val text: String,
                           val colorLevel: ColorLevel,
                           val isStucked: Boolean = false)

    data class BannerData(val id: Int,
                          val messageData: MessageData,
                          val displayLength : Long? = null,
                          var isDisplayed : Boolean = false)

    /**
     * Timeout in milliseconds given to every banner that is not stuck.
     */
    private var displayLength: Long = 3000
    /**
     * Post-incremented, so the first banner gets id 0.
     */
    private var generatorBannerIds = 0;
    private val queue: MutableList<BannerData> = mutableListOf()
    private val _currentBannerRx: BehaviorSubject<Optional<BannerData?>> = BehaviorSubject.create()
    val currentBannerRx: Observable<Optional<BannerData?>>
        get() = _currentBannerRx
    val currentBanner: BannerData?
        get() = _currentBannerRx.value?.value

    private fun generateBannerId(): Int {
        return generatorBannerIds++
    }

    internal fun addMessage(messageData: MessageData): Int {
        val id = generateBannerId()
        // True only when the queue was empty, so the new banner becomes the head and shows at
        // once; otherwise it waits behind the current one.
        var isBurstNews = !isMoreWaitingBanners()
        queue.add(BannerData(id, messageData,
            if (!messageData.isStucked) displayLength else null))
        if (isBurstNews) {
            notifyNextWaiting()
        }
        return id
    }

    internal fun removeMessage(id: Int) {
        val bannerData: BannerData? = queue.firstOrNull { it.id == id }
        if (bannerData != null) {
            queue.remove(bannerData)
        }
        // A queued banner that is not yet shown is only dropped from the queue; the stream is
        // untouched.
        if (currentBanner?.id != id) {
            return
        }
        notifyClearBanner(id)
        // After the one-second gap, whatever is at the head is shown; if the queue is empty,
        // nothing is emitted.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            notifyNextWaiting()
        }, 1000)

    }

    internal fun updateText(id: Int, newText : String) {
        // Check current banner
        val currentBanner = currentBanner
        if (currentBanner != null && currentBanner.id == id) {
            // Data classes are replaced, not mutated, so the new copy is emitted for subscribers
            // to redraw.
            updateBannerData(currentBanner.copy(messageData = currentBanner.messageData.copy(text = newText)))
        }
        // Update queue item
        val message = queue.firstOrNull { it.id == id }
        if(message != null) {
            val index = queue.indexOf(message)
            if(index != -1) {
                queue[index] = message.copy(messageData = message.messageData.copy(text = newText))
            }
        }
    }

    internal fun updateIsDisplay(id: Int, isDisplayed: Boolean) {
        // Check current banner
        val currentBanner = currentBanner
        if (currentBanner != null && currentBanner.id == id) {
            updateBannerData(currentBanner.copy(isDisplayed = isDisplayed))
        }
        // Update queue item
        val message = queue.firstOrNull { it.id == id }
        if(message != null) {
            val index = queue.indexOf(message)
            if(index != -1) {
                queue[index] = message.copy(isDisplayed = isDisplayed)
            }
        }
    }

    internal fun notifyNextWaiting() {
        // Shows the head without removing it, so the timer's removeMessage later finds it both in
        // the queue and as the current banner.
        queue.firstOrNull()?.let {
            updateBannerData(it)
            startTimerToHide(bannerData = it)
        }
    }

    private fun notifyClearBanner(id: Int) {
        updateBannerData(null)
    }

    private fun updateBannerData(data: BannerData?) {
        _currentBannerRx.onNext(Optional(data))
    }

    private fun startTimerToHide(bannerData: BannerData) {
        bannerData.displayLength?.let {
            // If the banner was already hidden, this removeMessage finds no queue entry and a
            // different current id, so it does nothing.
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                removeMessage(bannerData.id)
            }, it)
        }
    }

    private fun isMoreWaitingBanners() = queue.firstOrNull() != null

}
