/*
 * The five bottom navigation tabs, mapped to menu ids by BottomNavigationHandler.
 */
package com.jalmetia.myme.v6.activities.master

enum class BottomNavigationItem {
    Calendar,
    People,
    Me,
    Statistics,
    Settings
}
