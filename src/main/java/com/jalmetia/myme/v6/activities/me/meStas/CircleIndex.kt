/*
 * Numbers circle slots 1 to 4, with OTHER as slot 4.
 */
package com.jalmetia.myme.v6.activities.me.meStas

enum class CircleIndex(val order: Int){
    FIRST(1), SECOND(2), THIRD(3), OTHER(4);

    companion object {
        fun all() : List<CircleIndex> {
            // OTHER is left out, so this returns only the three ranked slots.
            return listOf(FIRST, SECOND, THIRD)
        }

        /**
         * Maps 1 to 4 back to their slots; any other number, such as 0 or 5, gives null.
         */
        fun toCircleIndex(order: Int): CircleIndex? {
            return when(order) {
                FIRST.order -> FIRST
                SECOND.order -> SECOND
                THIRD.order -> THIRD
                OTHER.order -> OTHER
                else -> null
            }
        }
    }
}
