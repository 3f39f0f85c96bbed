/*
 * Lists the five battery and charger states that MyMeSystemLogic.calcBatteryChargerLevel chooses
 * between.
 */
package com.jalmetia.logic_myme

/**
 * The Battery Charger Levels
 */
enum class BatteryChargerLevel {
    CHARGER_CONNECTED_FULL_BATTERY,
    CHARGER_CONNECTED_CHARGING,
    NO_CHARGER_NORMAL_BATTERY,
    NO_CHARGER_CRITICAL_BATTERY,
    MYME_ABOUT_TO_DIE

}
