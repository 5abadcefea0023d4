/*
 * Turns a login JSON payload into stored credentials, settings, stats and notification setup, and
 * handles logout and the post-login two-factor check. loginUser drives the flow: prepareUser,
 * prepareUserSettings and prepareUserStats each build a record that a repository writes, and
 * settings preparation also sets up notification channels and uploads them. validate2fa either
 * finishes startup at once when 2FA is already recorded as passed, or sends the "at" cookies to
 * check2fa and lets handleAuthResponse record the result. Finishing startup is always the same
 * three steps: FCM token refresh on an IO coroutine, SendBirdService init and an immediate widget
 * job.
 */
package com.lanvaria.tornv2301860.services

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import com.google.gson.Gson
import com.lanvaria.tornv2301860.db.shared.data.SettingsData
import com.lanvaria.tornv2301860.db.shared.data.UserLoginData
import com.lanvaria.tornv2301860.db.shared.data.UserStatsData
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserStatsRepository
import com.lanvaria.tornv2301860.utils.FCMUtils
import com.lanvaria.tornv2301860.utils.NotificationsChannelUtils
import com.lanvaria.tornv2301860.utils.SharedPrefManager
import com.lanvaria.tornv2301860.utils.Utils
import com.lanvaria.tornv2301860.widgets.updater.WidgetJobScheduler
import io.sentry.Sentry
import io.sentry.protocol.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class UserService(private val context: Context) {
    /**
     * Shared APIService used for the channel upload after login; logout and validate2fa build
     * their own instances.
     */
    private val apiService = APIService(context)
    private val settingsRepository = SettingsRepository(context)
    companion object {
        private const val TAG = "UserService"
        private const val TIMESTAMP = "timestamp"
        private const val DATE = "Date"
        private const val DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss"
        private const val PARAM_HASHUTP = "hashutp"
        private const val PARAM_REDIRECT = "redirectUrl"
        private const val PARAM_TIME = "time"
        private const val PARAM_USERNAME = "username"
        private const val PARAM_VERSION = "version"
    }

    /**
     * Requires playerId, email, api, access_token, refresh_token and api_token in data; a missing
     * key throws JSONException before anything is written. Steps run in order: user, settings
     * (with channel side effects), stats, Sentry user, then install referrer data is reset to an
     * empty string.
     */
    fun loginUser(data: JSONObject) {
        val userData = prepareUser(data)
        UserRepository(context).userLogin(userData)
        SettingsRepository(context).setUserSettingsFromLogin(prepareUserSettings(data))
        UserStatsRepository(context).setUserSettingsFromLogin(prepareUserStats(data))
        UserService(context).setSentryUser(userData)
        settingsRepository.setInstallReferrerData("")
    }

    /**
     * playerId is read twice, as Int for id and as String for playerId, so a non-numeric playerId
     * throws from getInt.
     */
    private fun prepareUser(data: JSONObject): UserLoginData = UserLoginData(
        id = data.getInt("playerId"),
        username = data.getString("playerId"),
        email = data.getString("email"),
        api = data.getString("api"),
        accessToken = data.getString("access_token"),
        refreshToken = data.getString("refresh_token"),
        apiToken = data.getString("api_token"),
    )

    /**
     * With a "settings" object, the stored SettingsData is the base, so fields not set here keep
     * their stored values; without it the stored settings are returned, with "online" in the
     * server's (inverted) form that the login's write turns back, so that they stay unchanged.
     */
    private fun prepareUserSettings(data: JSONObject): SettingsData {
        return data.optJSONObject("settings")?.let {
            SettingsRepository(context).settings.apply {
                id = it.getInt("id")
                lastMsgId = it.getInt("last_msg_id")
                lastEventId = it.getInt("last_event_id")
                notification = Utils.convertIntToBool(it.getInt("notifications"))
                online = Utils.convertIntToBool(it.getInt("online"))
                voteStatus = it.getInt("vote_status")
                voteTimestamp = it.getInt("vote_timestamp")
                // Building this list also creates missing channels and calls the API, before the
                // settings are written.
                notificationConfigurationList = prepareNotificationConfigurationList(it)
            }
        } ?: settingsRepository.settings.apply { online = !online }
    }

    /**
     * Writes each category value into the DefaultNotificationsItems enum entries, which are
     * process-wide, then serializes the instance's list with Gson for storage. All nine keys are
     * required; one missing throws before any channel is touched.
     */
    private fun prepareNotificationConfigurationList(settings: JSONObject): String {
        NotificationConfigurationService.DefaultNotificationsItems.MESSAGE.config = settings.getInt("messages")
        NotificationConfigurationService.DefaultNotificationsItems.EVENT.config = settings.getInt("events")
        NotificationConfigurationService.DefaultNotificationsItems.ENERGY.config = settings.getInt("energy")
        NotificationConfigurationService.DefaultNotificationsItems.NERVE.config = settings.getInt("nerve")
        NotificationConfigurationService.DefaultNotificationsItems.DRUG.config = settings.getInt("drug")
        NotificationConfigurationService.DefaultNotificationsItems.BOOSTER.config = settings.getInt("booster")
        NotificationConfigurationService.DefaultNotificationsItems.TRAVEL.config = settings.getInt("travel")
        NotificationConfigurationService.DefaultNotificationsItems.EDUCATION.config = settings.getInt("education")
        NotificationConfigurationService.DefaultNotificationsItems.CHAIN.config = settings.getInt("chain")
        val notificationConfigurationService = NotificationConfigurationService.getInstance(context)
        notificationConfigurationService.notificationConfigurationList?.let { setupNotificationChannelAfterLogin(it) }
        return Gson().toJson(notificationConfigurationService.notificationConfigurationList)
    }

    private fun setupNotificationChannelAfterLogin(ncList: NotificationConfigurationService.NotificationConfigurationList) {
        val notificationChannelUtils = NotificationsChannelUtils(context)

        // A channel is created when either its name or its channelId is not found, so a match on
        // only one of the two still leads to createChannel.
        for (channelConfig in ncList.notificationConfigurationList) {
            if (!notificationChannelUtils.isChannelExist(channelConfig.name) || !notificationChannelUtils.isChannelExist(
                    channelConfig.channelId
                )
            ) {
                notificationChannelUtils.createChannel(channelConfig)
            }
        }

        // The upload runs only on API 26 and above; on older versions only the local loop runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            apiService.updateAllChannels(notificationChannelUtils.getChannelsJsonList())
        }
    }

    /**
     * The "userData" object is optional, but when present all nine keys are required; without it
     * every stat is set to 100.
     */
    private fun prepareUserStats(data: JSONObject): UserStatsData {
        return data.optJSONObject("userData")?.let {
            UserStatsData(
                energy = it.getInt("energy"),
                nerve = it.getInt("nerve"),
                maxEnergy = it.getInt("maxEnergy"),
                maxNerve = it.getInt("maxNerve"),
                educationStamp = it.getInt("educationstamp"),
                travelStamp = it.getInt("travelstamp"),
                drugTime = it.getInt("drugtime"),
                booster = it.getInt("booster"),
                serverTimestamp = it.getInt("serverTimestamp")
            )
        } ?: UserStatsData(100, 100, 100, 100, 100,  100, 100, 100, 100 )
    }

    /**
     * Only the stored token and zoom level survive logout; everything else in the shared
     * preferences is wiped.
     */
    fun logout() {
        Log.d(TAG, "logout: " )
        val apiService = APIService(context)
        val userRepository = UserRepository(context)
        
        // Remove device token from server
        apiService.removeDeviceToken(userRepository.token)
        
        // Save token and zoom level before clearing
        val token = userRepository.token
        val zoomLevel = settingsRepository.getZoomLevel()
        
        // Clear all preferences
        SharedPrefManager.getPrefs(context).edit().clear().apply()
        
        // Restore token and zoom level
        userRepository.token = token
        settingsRepository.setZoomLevel(zoomLevel)
    }

    /**
     * Attaches only the id, as a string, and the email to error reports; this replaces any user
     * set earlier.
     */
    fun setSentryUser(userModel: UserLoginData) {

        val user = User()
        user.id = userModel.id.toString()
        user.email = userModel.email
        Sentry.setUser(user)
    }

    fun validate2fa(userAgent: String) {
        val userRepository = UserRepository(context)
        
        Log.d(TAG, "validate2fa")
        // When already passed, no network request is made and the startup steps run directly.
        if (userRepository.is2faPassed) {
            Log.d(TAG, "validate2fa passed")
            updateFcmToken()
            SendBirdService(context).init()
            WidgetJobScheduler.runJobImmediately(context)
            return
        } else {
            Log.d(TAG, "validate2fa before")
            // getCookie may return null when the server URL has no cookies; extractAtTokens turns
            // that into the fallback list.
            val cookies = CookieManager.getInstance().getCookie(ServerService(context).getServerUrl())
            val data = extractAtTokens(cookies)
            Log.d(TAG, "validate2fa request")
            // The callback's second argument is ignored; a null response leaves the 2FA flag
            // unchanged and no startup steps run.
            APIService(context).check2fa(userAgent, data) { response, _ ->
                if (response != null) {
                    handleAuthResponse(response, userRepository)
                }
            }
        }
    }

    /**
     * "valid" is read only when "2fa" is true. Example: {"2fa":true,"valid":false} gives
     * is2faUnverified true, so the flag is set false and startup is skipped; {"2fa":false} sets it
     * true and starts up. A missing key lands in the catch and records failure.
     */
    private fun handleAuthResponse(response: JSONObject, userRepo: UserRepository) {
        try {
            Log.d(TAG, "handleAuthResponse: ${Gson().toJson(response)}")
            val has2FA = response.getBoolean("2fa")
            val isValid = if (has2FA) response.getBoolean("valid") else true
            
            // Set 2FA status
            val is2faUnverified = has2FA && !isValid
            userRepo.is2faPassed = !is2faUnverified
            
            if (!has2FA) {
                // No 2FA configured, set as validated
                updateFcmToken()
                SendBirdService(context).init()
                WidgetJobScheduler.runJobImmediately(context)
                Log.d(TAG, "2FA is disabled")
            } else if (isValid) {
                updateFcmToken()
                SendBirdService(context).init()
                WidgetJobScheduler.runJobImmediately(context)
                Log.d(TAG, "2FA validation successful")
            } else {
                Log.d(TAG, "2FA validation failed")

            }
        } catch (e: JSONException) {
            Log.e(TAG, "Error parsing 2FA response", e)
            userRepo.is2faPassed = false
        }
    }


    /**
     * Launched on a new scope that belongs to no lifecycle, so this returns at once and the update
     * runs in the background.
     */
    private fun updateFcmToken() {
        CoroutineScope(Dispatchers.IO).launch {
            FCMUtils(context).updateFcmToken()
        }
    }

    /**
     * Example: "atA=1; sid=2; atB=3" gives ["1","3"], and "sid=2" gives ["base"]. The prefix check
     * is case-sensitive, and each value is everything after the first "=".
     */
    private fun extractAtTokens(cookieString: String?): List<String> {
        if (cookieString.isNullOrEmpty()) return listOf("base")

        return cookieString.split(";")
            .map { it.trim() }
            .filter { it.startsWith("at") && it.contains("=") }
            .map { it.substringAfter("=") }
            .takeIf { it.isNotEmpty() } ?: listOf("base")
    }

}
