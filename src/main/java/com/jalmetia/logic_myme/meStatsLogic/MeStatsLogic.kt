/*
 * Keeps one integer date-range choice in a private preferences file; initSp must run first,
 * because every other call reads the lateinit sp.
 */
package com.jalmetia.logic_myme.meStatsLogic

import android.content.Context
import android.content.SharedPreferences

class MeStatsLogic {
    companion object{
        lateinit var sp: SharedPreferences

        @JvmStatic
        fun initSp(context: Context){
            val sp = context.getSharedPreferences("com.jalmetia.me.sp", Context.MODE_PRIVATE)
            MeStatsLogic.sp = sp
        }

        fun clearSelectedDateRange() {
            sp.edit().remove("me_date_range").apply()
        }

        fun saveDateRange(selectedItem: Int) {
            sp.edit().putInt("me_date_range", selectedItem).apply()
        }

        /**
         * Returns the caller's dateRange when nothing is stored, for example right after
         * clearSelectedDateRange.
         */
        fun getDateRange(dateRange: Int): Int {
            return sp.getInt("me_date_range", dateRange)
        }
    }
}
