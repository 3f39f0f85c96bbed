/*
 * Holds a screen's chrome settings: what the left control does, whether a status indicator and
 * bottom navigation appear, and the title. The presets build the main, details and form variants.
 */
package com.jalmetia.myme.v6.activities.master

data class ActivityConfig(val leftBehaviorType : LeftBehaviorType = LeftBehaviorType.NONE,
                          var hasStatusIndicator : Boolean = false,
                          val hasBottomNavigation : Boolean = false,
                          val title : String = "")  {

    companion object {
        fun main(title : String) : ActivityConfig {
            return ActivityConfig(LeftBehaviorType.DRAWER, true, true, title)
        }

        fun details(title : String = "") : ActivityConfig {
            return ActivityConfig(LeftBehaviorType.BACK, false, true, title)
        }

        fun form(title : String = "") : ActivityConfig {
            return ActivityConfig(LeftBehaviorType.CANCEL, false, false, title)
        }
    }
}
