/*
 * Turns a login JSON response into user, settings and stats records and stores each through its
 * singleton repository. loginUser drives the sequence: it stores the user, builds and saves
 * settings, builds and saves stats, registers the user with Sentry, then resets the install
 * referrer data. Building settings writes the server's per-type notification values into the
 * shared DefaultNotificationsItems constants. It then creates any missing notification channels
 * and, on Android O and later, sends the channel list through APIService. When the "settings" or
 * "userData" object is absent, the already stored settings or a stats model of all 100s is used
 * instead.
 */
package com.lanvaria.tornv2301860.services

import android.content.Context
import android.os.Build

import com.google.gson.Gson
import com.lanvaria.tornv2301860.models.SettingsModel
import com.lanvaria.tornv2301860.models.UserModel
import com.lanvaria.tornv2301860.models.UserStatsModel
import com.lanvaria.tornv2301860.repositories.SettingsRepository
import com.lanvaria.tornv2301860.repositories.UserRepository
import com.lanvaria.tornv2301860.repositories.UserStatsRepository
import com.lanvaria.tornv2301860.services.NotificationConfigurationService.DefaultNotificationsItems
import com.lanvaria.tornv2301860.utils.NotificationsChannelUtils
import com.lanvaria.tornv2301860.utils.Utils

import org.json.JSONObject

class LoginService(private val context: Context) {

    /**
     * Created with the service, so every instance holds its own APIService; it is only used here
     * to upload channels after login.
     */
    private val apiService : APIService = APIService(context)

    fun loginUser(data: JSONObject) {

        val user = prepareUser(data)

        val userRepository = UserRepository.getInstance(context)
        userRepository.userLogin(user)
        val settingsRepository = SettingsRepository.getInstance(context)
        settingsRepository.setUserSettingsFromLogin(prepareUserSettings(data))
        val userStatsRepository = UserStatsRepository.getInstance(context)
        userStatsRepository.setUserSettingsFromLogin(prepareUserStats(data))
        val userService = UserService(context)
        userService.setSentryUser(user)
        // Runs last, after user, settings and stats have been saved.
        settingsRepository.setInstallReferrerData("")
    }

    /**
     * playerId is read twice, as int and as string; org.json coerces a number to text, so 42
     * yields 42 and "42". Any missing key makes getInt or getString throw a JSONException out of
     * loginUser.
     */
    private fun prepareUser(data: JSONObject): UserModel {
        return UserModel(
                data.getInt("playerId"),
                data.getString("playerId"),
                data.getString("email"),
                data.getString("api"),
                data.getString("hash"))
    }

    private fun prepareUserSettings(data: JSONObject): SettingsModel {

        // optJSONObject returns null both when the key is missing and when its value is not an
        // object.
        val settings = data.optJSONObject("settings")

        return if (settings == null) {
            val settingsRepository = SettingsRepository.getInstance(context)
            // Falls back to the settings already held by the repository, so they are saved back
            // unchanged.
            settingsRepository.settings
        } else {
            SettingsModel(
                    settings.getInt("id"),
                    settings.getInt("last_msg_id"),
                    settings.getInt("last_event_id"),
                    Utils.convertIntToBool(settings.getInt("notifications")),
                    Utils.convertIntToBool(settings.getInt("online")),
                    settings.getInt("vote_status"),
                    settings.getInt("vote_timestamp"),
                    prepareNotificationConfigurationList(settings))
        }
    }

    /**
     * Each assignment changes a shared enum constant, so the new values stay in effect for any
     * later reader of DefaultNotificationsItems. A missing key throws before the list is read.
     */
    private fun prepareNotificationConfigurationList(settings: JSONObject): String {
        DefaultNotificationsItems.MESSAGE.config = settings.getInt("messages")
        DefaultNotificationsItems.EVENT.config = settings.getInt("events")
        DefaultNotificationsItems.ENERGY.config = settings.getInt("energy")
        DefaultNotificationsItems.NERVE.config = settings.getInt("nerve")
        DefaultNotificationsItems.DRUG.config = settings.getInt("drug")
        DefaultNotificationsItems.BOOSTER.config = settings.getInt("booster")
        DefaultNotificationsItems.TRAVEL.config = settings.getInt("travel")
        DefaultNotificationsItems.EDUCATION.config = settings.getInt("education")
        DefaultNotificationsItems.CHAIN.config = settings.getInt("chain")
        val notificationConfigurationService = NotificationConfigurationService.getInstance(context)
        val ncList = notificationConfigurationService.notificationConfigurationList
        if (ncList != null) {
            setupNotificationChannelAfterLogin(ncList)
        }
        // Gson turns a null list into the text "null", so the settings still get a value when no
        // list is available.
        return Gson().toJson(ncList)
    }

    private fun setupNotificationChannelAfterLogin(ncList: NotificationConfigurationService.NotificationConfigurationList) {
        val notificationsChannelUtils = NotificationsChannelUtils(context)

        for (model in ncList.notificationConfigurationList) {
            val chName = model.name
            // A channel is created when either its name or its channelId is not found, not only
            // when both are missing.
            if (!notificationsChannelUtils.isChannelExist(chName) || !notificationsChannelUtils.isChannelExist(model.channelId)) {
                notificationsChannelUtils.createChannel(model)
            }
        }

        // Notification channels only exist from API 26 (O), so older devices skip the upload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            apiService.updateAllChannels(notificationsChannelUtils.channelsJsonList)
        }
    }

    private fun prepareUserStats(data: JSONObject): UserStatsModel {
        val userStats = data.optJSONObject("userData")

        return if (userStats == null) {
            // Used when the response has no "userData" object: all nine fields become 100.
            UserStatsModel(100, 100, 100, 100, 100, 100, 100, 100, 100)
        } else {
            UserStatsModel(
                    userStats.getInt("energy"),
                    userStats.getInt("nerve"),
                    userStats.getInt("maxEnergy"),
                    userStats.getInt("maxNerve"),
                    userStats.getInt("educationstamp"),
                    userStats.getInt("travelstamp"),
                    userStats.getInt("drugtime"),
                    userStats.getInt("booster"),
                    userStats.getInt("serverTimestamp"))
        }
    }
}
