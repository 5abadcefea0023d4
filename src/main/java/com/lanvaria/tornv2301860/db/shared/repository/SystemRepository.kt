/*
 * Keeps app-wide launch counters, timestamps, chosen values and one-time flags in the private
 * SharedPreferences file "SharedPrefManager", with one key per property. Each getter reads its key
 * straight from the file and falls back to 0, 0L or false when the key is absent. Each setter
 * opens a fresh editor and calls apply(), so the next get sees the new value at once while the
 * disk write finishes in the background. read() collects the stored values into a SystemData
 * snapshot, and write() stores one back in a single editor batch, so callers can work one field at
 * a time or with the whole object.
 */
package com.lanvaria.tornv2301860.db.shared.repository

import android.content.Context
import android.content.SharedPreferences
import com.lanvaria.tornv2301860.db.shared.data.SystemData

    /**
     * Caches nothing. Every access goes to sharedPreferences, so separate instances read and write
     * the same stored keys.
     */
    class SystemRepository(context: Context) {
        /**
         * Each string is the name under which a value is stored. If one is renamed, the value
         * saved under the old name is no longer found and the property reads back its default.
         */
        companion object {
            private const val SYSTEM_DATA_APP_FIRST_LAUNCH_TIMESTAMP = "s_app_first_launch_timestamp"
            private const val SYSTEM_DATA_APP_LAUNCH_COUNT = "s_app_launch_count"
            private const val SYSTEM_DATA_FIRST_CHOSEN_VALUE = "s_first_chosen_value"
            private const val SYSTEM_DATA_FIRST_CHOSEN_TIMESTAMP = "s_first_chosen_timestamp"
            private const val SYSTEM_DATA_SECOND_CHOSEN_VALUE = "s_second_chosen_value"
            private const val SYSTEM_DATA_SECOND_CHOSEN_TIMESTAMP = "s_second_chosen_timestamp"
            private const val SYSTEM_DATA_IS_CANCELED_VOTING = "s_is_canceled_voting"
            private const val SYSTEM_DATA_APP_VERSION_CODE = "s_app_version_code"
            private const val SYSTEM_DATA_APP_LAST_CLEARED_CACHE_TIME = "s_app_last_cleared_cache_time"
            private const val SYSTEM_DATA_SAMSUNG_INFO_FIRST_LUNCH = "s_samsung_info_first_launch"
            private const val SYSTEM_DATA_SAMSUNG_INFO_DISABLED = "s_samsung_info_disabled"
            private const val SYSTEM_DATA_UPDATED_NOTIFICATION_CHANNELS = "s_updated_notification_channels"
            private const val SYSTEM_DATA_FLUSHED_INDEXED_DB = "s_flushed_indexed_db"
        }

        /**
         * UserRepository opens a file with this same name, so these s_ keys and its u_ keys share
         * one store.
         */
        private val sharedPreferences: SharedPreferences =
            context.getSharedPreferences("SharedPrefManager", Context.MODE_PRIVATE)

        /**
         * A result of 0L means either the key was never written or 0 was stored; the two cases
         * cannot be told apart.
         */
        var appFirstLaunchTimestamp: Long
            get() = sharedPreferences.getLong(SYSTEM_DATA_APP_FIRST_LAUNCH_TIMESTAMP, 0L)
            set(value) {
                sharedPreferences.edit().putLong(SYSTEM_DATA_APP_FIRST_LAUNCH_TIMESTAMP, value).apply()
            }

    /**
     * This class does no incrementing. appLaunchCount += 1 runs the getter (for example 4) and
     * then the setter, which writes 5 with its own apply().
     */
    var appLaunchCount: Int
        get() = sharedPreferences.getInt(SYSTEM_DATA_APP_LAUNCH_COUNT, 0)
        set(value) {
            sharedPreferences.edit().putInt(SYSTEM_DATA_APP_LAUNCH_COUNT, value).apply()
        }

    /**
     * Stored separately from firstChosenTimestamp, so setting both through the properties takes
     * two apply() calls; write() sets them in one batch.
     */
    var firstChosenValue: Int
        get() = sharedPreferences.getInt(SYSTEM_DATA_FIRST_CHOSEN_VALUE, 0)
        set(value) {
            sharedPreferences.edit().putInt(SYSTEM_DATA_FIRST_CHOSEN_VALUE, value).apply()
        }

    var firstChosenTimestamp: Long
        get() = sharedPreferences.getLong(SYSTEM_DATA_FIRST_CHOSEN_TIMESTAMP, 0L)
        set(value) {
            sharedPreferences.edit().putLong(SYSTEM_DATA_FIRST_CHOSEN_TIMESTAMP, value).apply()
        }

        var secondChosenValue: Int
            get() = sharedPreferences.getInt(SYSTEM_DATA_SECOND_CHOSEN_VALUE, 0)
            set(value) {
                sharedPreferences.edit().putInt(SYSTEM_DATA_SECOND_CHOSEN_VALUE, value).apply()
            }

        var secondChosenTimestamp: Long
            get() = sharedPreferences.getLong(SYSTEM_DATA_SECOND_CHOSEN_TIMESTAMP, 0L)
            set(value) {
                sharedPreferences.edit().putLong(SYSTEM_DATA_SECOND_CHOSEN_TIMESTAMP, value).apply()
            }

        /**
         * Reads false until true has been stored.
         */
        var isCanceledVoting: Boolean
            get() = sharedPreferences.getBoolean(SYSTEM_DATA_IS_CANCELED_VOTING, false)
            set(value) {
                sharedPreferences.edit().putBoolean(SYSTEM_DATA_IS_CANCELED_VOTING, value).apply()
            }

        /**
         * Reads 0 when no version code has ever been stored.
         */
        var appVersionCode: Int
            get() = sharedPreferences.getInt(SYSTEM_DATA_APP_VERSION_CODE, 0)
            set(value) {
                sharedPreferences.edit().putInt(SYSTEM_DATA_APP_VERSION_CODE, value).apply()
            }

        var appLastClearedCacheTime: Long
            get() = sharedPreferences.getLong(SYSTEM_DATA_APP_LAST_CLEARED_CACHE_TIME, 0L)
            set(value) {
                sharedPreferences.edit().putLong(SYSTEM_DATA_APP_LAST_CLEARED_CACHE_TIME, value).apply()
            }

        var samsungInfoFirstLunch: Boolean
            get() = sharedPreferences.getBoolean(SYSTEM_DATA_SAMSUNG_INFO_FIRST_LUNCH, false)
            set(value) {
                sharedPreferences.edit().putBoolean(SYSTEM_DATA_SAMSUNG_INFO_FIRST_LUNCH, value).apply()
            }

        var samsungInfoDisabled: Boolean
            get() = sharedPreferences.getBoolean(SYSTEM_DATA_SAMSUNG_INFO_DISABLED, false)
            set(value) {
                sharedPreferences.edit().putBoolean(SYSTEM_DATA_SAMSUNG_INFO_DISABLED, value).apply()
            }

        var updatedNotificationChannels: Boolean
            get() = sharedPreferences.getBoolean(SYSTEM_DATA_UPDATED_NOTIFICATION_CHANNELS, false)
            set(value) {
                sharedPreferences.edit().putBoolean(SYSTEM_DATA_UPDATED_NOTIFICATION_CHANNELS, value).apply()
            }

        /**
         * Reachable only through this property, because read() and write() leave it out. Writing a
         * SystemData therefore keeps whatever value is stored here.
         */
        var flushedIndexedDb: Boolean
            get() = sharedPreferences.getBoolean(SYSTEM_DATA_FLUSHED_INDEXED_DB, false)
            set(value) {
                sharedPreferences.edit().putBoolean(SYSTEM_DATA_FLUSHED_INDEXED_DB, value).apply()
            }

    /**
     * Calls each property getter in turn, so absent keys come back as their defaults. The
     * arguments are positional and must stay in SystemData's constructor order.
     */
    fun read(): SystemData {
        return SystemData(
            appFirstLaunchTimestamp,
            appLaunchCount,
            firstChosenValue,
            firstChosenTimestamp,
            secondChosenValue,
            secondChosenTimestamp,
            isCanceledVoting,
            appVersionCode,
            appLastClearedCacheTime,
            samsungInfoFirstLunch,
            samsungInfoDisabled,
            updatedNotificationChannels
        )
    }

    /**
     * Puts all twelve values into one editor and applies once, so they reach memory together
     * instead of through twelve separate apply() calls. The second chosen timestamp key is filled
     * from systemData.secondVotedTimestamp.
     */
    fun write(systemData: SystemData) {
        sharedPreferences.edit()
            .putLong(SYSTEM_DATA_APP_FIRST_LAUNCH_TIMESTAMP, systemData.appFirstLaunchTimestamp)
            .putInt(SYSTEM_DATA_APP_LAUNCH_COUNT, systemData.appLaunchCount)
            .putInt(SYSTEM_DATA_FIRST_CHOSEN_VALUE, systemData.firstChosenValue)
            .putLong(SYSTEM_DATA_FIRST_CHOSEN_TIMESTAMP, systemData.firstChosenTimestamp)
            .putInt(SYSTEM_DATA_SECOND_CHOSEN_VALUE, systemData.secondChosenValue)
            .putLong(SYSTEM_DATA_SECOND_CHOSEN_TIMESTAMP, systemData.secondVotedTimestamp)
            .putBoolean(SYSTEM_DATA_IS_CANCELED_VOTING, systemData.isCanceledVoting)
            .putInt(SYSTEM_DATA_APP_VERSION_CODE, systemData.appVersionCode)
            .putLong(SYSTEM_DATA_APP_LAST_CLEARED_CACHE_TIME, systemData.appLastClearedCacheTime)
            .putBoolean(SYSTEM_DATA_SAMSUNG_INFO_FIRST_LUNCH, systemData.samsungInfoFirstLunch)
            .putBoolean(SYSTEM_DATA_SAMSUNG_INFO_DISABLED, systemData.samsungInfoDisabled)
            .putBoolean(SYSTEM_DATA_UPDATED_NOTIFICATION_CHANNELS, systemData.updatedNotificationChannels)
            .apply()
    }
}
