/*
 * Receives fade progress and hide events from AppBannerView, and offers a helper that blends two
 * colors.
 */
package com.jalmetia.app_banner

import android.graphics.Color

interface OnBannerAnimationListener {
    fun onUpdateAnimation(fraction : Float, colorLevel: AppBannerData.ColorLevel)
    fun onHide()

    /**
     * Mixes each RGB channel linearly and drops alpha. At ratio 0.25, red channels of 200 and 100
     * give 175.
     */
    fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverseRatio = 1f - ratio
        return Color.rgb(
            (Color.red(color2) * ratio + Color.red(color1) * inverseRatio).toInt(),
            (Color.green(color2) * ratio + Color.green(color1) * inverseRatio).toInt(),
            (Color.blue(color2) * ratio + Color.blue(color1) * inverseRatio).toInt()
        )
    }
}
