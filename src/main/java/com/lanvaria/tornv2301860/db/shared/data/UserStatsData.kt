/*
 * Immutable snapshot of energy, nerve and their maximums, plus stamp values and a server
 * timestamp.
 */
package com.lanvaria.tornv2301860.db.shared.data

data class UserStatsData(
    val energy: Int,
    val nerve: Int,
    val maxEnergy: Int,
    val maxNerve: Int,
    val educationStamp: Int,
    val travelStamp: Int,
    val drugTime: Int,
    val booster: Int,
    val serverTimestamp: Int,
)
