package com.lanvaria.tornv2301860.db.shared.repository

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers which usage-window analytics events were already sent, in the "SharedPrefManager" file.
 */
class ActivityEventsRepository(context: Context) {
    companion object {
        private const val ACTIVE_15M_IN_4H = "a_active_15m_in_4h"
        private const val ACTIVE_30M_IN_24H = "a_active_30m_in_24h"
        private const val ACTIVE_1H_IN_3D = "a_active_1h_in_3d"
        private const val ACTIVE_2H_IN_5D = "a_active_2h_in_5d"
        private const val ACTIVE_4H_IN_7D = "a_active_4h_in_7d"
        private const val ALL_EVENTS_SENT = "a_all_events_sent"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("SharedPrefManager", Context.MODE_PRIVATE)

    var active_15m_in_4h: Boolean
        get() = sharedPreferences.getBoolean(ACTIVE_15M_IN_4H, false)
        set(value) {
            sharedPreferences.edit().putBoolean(ACTIVE_15M_IN_4H, value).apply()
        }

    var active_30m_in_24h: Boolean
        get() = sharedPreferences.getBoolean(ACTIVE_30M_IN_24H, false)
        set(value) {
            sharedPreferences.edit().putBoolean(ACTIVE_30M_IN_24H, value).apply()
        }

    var active_1h_in_3d: Boolean
        get() = sharedPreferences.getBoolean(ACTIVE_1H_IN_3D, false)
        set(value) {
            sharedPreferences.edit().putBoolean(ACTIVE_1H_IN_3D, value).apply()
        }

    var active_2h_in_5d: Boolean
        get() = sharedPreferences.getBoolean(ACTIVE_2H_IN_5D, false)
        set(value) {
            sharedPreferences.edit().putBoolean(ACTIVE_2H_IN_5D, value).apply()
        }

    var active_4h_in_7d: Boolean
        get() = sharedPreferences.getBoolean(ACTIVE_4H_IN_7D, false)
        set(value) {
            sharedPreferences.edit().putBoolean(ACTIVE_4H_IN_7D, value).apply()
        }

    var allEventsSent: Boolean
        get() = sharedPreferences.getBoolean(ALL_EVENTS_SENT, false)
        set(value) {
            sharedPreferences.edit().putBoolean(ALL_EVENTS_SENT, value).apply()
        }
}
