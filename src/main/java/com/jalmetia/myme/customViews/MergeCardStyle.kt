package com.jalmetia.myme.customViews

/**
 * The look of a MergeCard, as its cardStyle attribute gives it (attrs.xml: side = 0, center = 1).
 */
enum class MergeCardStyle {
    SIDE, CENTER;

    companion object {
        fun get(value: Int): MergeCardStyle? = values().getOrNull(value)
    }
}
