package com.lanvaria.tornv2301860.db.shared.repository

import android.content.Context
import android.content.SharedPreferences
import com.lanvaria.tornv2301860.db.shared.data.UserStatsData

/**
 * Keeps the last known bars and timers of the user in the "SharedPrefManager" file.
 */
class UserStatsRepository(context: Context) {
    companion object {
        private const val USER_STATS_ENERGY = "us_energy"
        private const val USER_STATS_MAX_ENERGY = "us_max_energy"
        private const val USER_STATS_NERVE = "us_nerve"
        private const val USER_STATS_MAX_NERVE = "us_max_nerve"
        private const val USER_STATS_EDUCATION_STAMP = "us_education_stamp"
        private const val USER_STATS_TRAVEL_STAMP = "us_travel_stamp"
        private const val USER_STATS_DRUG_TIME = "us_drug_time"
        private const val USER_STATS_BOOSTER = "us_booster"
        private const val USER_STATS_SERVER_TIMESTAMP = "us_server_timestamp"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("SharedPrefManager", Context.MODE_PRIVATE)

    fun read(): UserStatsData {
        return UserStatsData(
            energy = sharedPreferences.getInt(USER_STATS_ENERGY, 0),
            nerve = sharedPreferences.getInt(USER_STATS_NERVE, 0),
            maxEnergy = sharedPreferences.getInt(USER_STATS_MAX_ENERGY, 0),
            maxNerve = sharedPreferences.getInt(USER_STATS_MAX_NERVE, 0),
            educationStamp = sharedPreferences.getInt(USER_STATS_EDUCATION_STAMP, 0),
            travelStamp = sharedPreferences.getInt(USER_STATS_TRAVEL_STAMP, 0),
            drugTime = sharedPreferences.getInt(USER_STATS_DRUG_TIME, 0),
            booster = sharedPreferences.getInt(USER_STATS_BOOSTER, 0),
            serverTimestamp = sharedPreferences.getInt(USER_STATS_SERVER_TIMESTAMP, 0),
        )
    }

    fun write(userStatsData: UserStatsData) {
        sharedPreferences.edit()
            .putInt(USER_STATS_ENERGY, userStatsData.energy)
            .putInt(USER_STATS_NERVE, userStatsData.nerve)
            .putInt(USER_STATS_MAX_ENERGY, userStatsData.maxEnergy)
            .putInt(USER_STATS_MAX_NERVE, userStatsData.maxNerve)
            .putInt(USER_STATS_EDUCATION_STAMP, userStatsData.educationStamp)
            .putInt(USER_STATS_TRAVEL_STAMP, userStatsData.travelStamp)
            .putInt(USER_STATS_DRUG_TIME, userStatsData.drugTime)
            .putInt(USER_STATS_BOOSTER, userStatsData.booster)
            .putInt(USER_STATS_SERVER_TIMESTAMP, userStatsData.serverTimestamp)
            .apply()
    }
}
