package com.jalmetia.logic_myme

/**
 * The Battery And Charger Data : Percentage , Charging Connected , Enum of some known Levels
 * Get updated only when the charging exist and the the connection to the myme is stable
 * Emmit also when the set of data changes
 */
data class BatteryAndChargerData(val batteryPercent: Int, val isChargerConnected: Boolean, val level: BatteryChargerLevel)
