/*
 * Chart kinds, each holding the display name used in generated titles.
 */
package com.zalvalin

enum class ChartType(val displayName: String) {
    DURATION_PIE("Duration Pie"),
    LEADER_BOARD("Leaderboard")
}
