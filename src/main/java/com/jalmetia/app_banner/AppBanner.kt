/*
 * Public entry point that forwards banner display, hiding and text edits to AppBannerData by
 * banner id.
 */
package com.jalmetia.app_banner

object AppBanner {

    fun display(messageData: AppBannerData.MessageData): Int {
        return AppBannerData.addMessage(messageData)
    }

    fun hide(id: Int) {
        AppBannerData.removeMessage(id)
    }

    fun setText(id: Int, text: String) {
        AppBannerData.updateText(id, text)
    }

}
