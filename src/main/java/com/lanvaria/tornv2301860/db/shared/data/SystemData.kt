package com.lanvaria.tornv2301860.db.shared.data

/**
 * A snapshot of the app-level flags that SystemRepository keeps.
 */
data class SystemData(
    val appFirstLaunchTimestamp: Long,
    val appLaunchCount: Int,
    val firstChosenValue: Int,
    val firstChosenTimestamp: Long,
    val secondChosenValue: Int,
    val secondChosenTimestamp: Long,
    val isCanceledVoting: Boolean,
    val appVersionCode: Int,
    val appLastClearedCacheTime: Long,
    val samsungInfoFirstLunch: Boolean,
    val samsungInfoDisabled: Boolean,
    val updatedNotificationChannels: Boolean,
    val flushedIndexedDb: Boolean,
)
