/*
 * Keeps a signed-in session's local state. saveLoginResponse stores the login JSON's identity,
 * settings and stats in repositories. It then creates missing notification channels from the
 * per-type notification settings and sends their ids to the server. Finally it tags Sentry and
 * Firebase Analytics with the user id. clearSession reverses this: it asks the server to drop this
 * device's push token and wipes the SharedPrefManager preferences while keeping the device token
 * and zoom level. It also clears the analytics user id. runInBackground runs clearSession on an
 * IO-dispatcher coroutine.
 */
package app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.lanvaria.tornv2301860.db.shared.data.UserLoginData
import com.lanvaria.tornv2301860.db.shared.data.UserStatsData
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserStatsRepository
import io.sentry.Sentry
import io.sentry.protocol.User
import org.json.JSONObject
import app.browser3.NotificationChannelManager
import com.lanvaria.tornv2301860.services.NotificationConfigurationService
import com.lanvaria.tornv2301860.services.NotificationConfigurationService.DefaultNotificationsItems
import com.lanvaria.tornv2301860.services.APIService
import okhttp3.FormBody
import net.jalvovia.client.HttpSender
import logging.AppLoggerHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

class SessionController(val context: Context) {

    val notifier = PushNotifier(context)
    /**
     * Used for the fallback settings write, the install-referrer reset and the zoom level kept
     * across logout; saveLoginResponse otherwise opens fresh SettingsRepository objects over the
     * same context.
     */
    val settingsRepository = SettingsRepository(context)

    /**
     * Every org.json getString or getInt throws JSONException on a missing or mistyped key, so a
     * response lacking any of these seven keys fails before UserRepository is written.
     */
    fun saveLoginResponse(response: JSONObject) {
        val playerId = response.getInt("playerId")
        // playerId fills both id and username, once as an int and once as text; for example 42
        // becomes id 42 and username "42".
        val player_id = response.getString("playerId")
        val email = response.getString("email")
        val api = response.getString("api")
        val accessToken = response.getString("access_token")
        val refreshToken = response.getString("refresh_token")
        val apiToken = response.getString("api_token")

        val userData = UserLoginData(
            id = playerId, username = player_id, email = email, api = api,
            accessToken = accessToken, refreshToken = refreshToken, apiToken = apiToken
        )

        UserRepository(context).userLogin(userData)

        val settingsRepo = SettingsRepository(context)
        // optJSONObject returns null both when the key is absent and when its value is not an
        // object, so either case takes the fallback branch.
        val settingsJson = response.optJSONObject("settings")
        // Without a settings object, the stored settings are written back unchanged ("online" in
        // the server's inverted form, which the write turns back).
        if (settingsJson == null) {
            settingsRepo.setUserSettingsFromLogin(settingsRepository.settings.apply { online = !online })
        } else {
            // This starts from the stored settings, so fields not listed keep their values. Any
            // missing key throws here, after the login data is already saved. The
            // DefaultNotificationsItems states are set on the shared entries, not on settingsData.
            val settingsData = SettingsRepository(context).settings.apply {
                id = settingsJson.getInt("id")
                lastMsgId = settingsJson.getInt("last_msg_id")
                lastEventId = settingsJson.getInt("last_event_id")

                // These flags arrive as ints, and only exactly 1 counts as true, so 0, 2 or -1 all
                // read as false.
                notification = settingsJson.getInt("notifications") == 1
                online = settingsJson.getInt("online") == 1
                voteStatus = settingsJson.getInt("vote_status")
                voteTimestamp = settingsJson.getInt("vote_timestamp")

                DefaultNotificationsItems.MESSAGE.config = settingsJson.getInt("messages")
                DefaultNotificationsItems.EVENT.config = settingsJson.getInt("events")
                DefaultNotificationsItems.ENERGY.config = settingsJson.getInt("energy")
                DefaultNotificationsItems.NERVE.config = settingsJson.getInt("nerve")
                DefaultNotificationsItems.DRUG.config = settingsJson.getInt("drug")
                DefaultNotificationsItems.BOOSTER.config = settingsJson.getInt("booster")
                DefaultNotificationsItems.TRAVEL.config = settingsJson.getInt("travel")
                DefaultNotificationsItems.EDUCATION.config = settingsJson.getInt("education")
                DefaultNotificationsItems.CHAIN.config = settingsJson.getInt("chain")
            }
            val notificationConfigurationList = NotificationConfigurationService.getInstance(context)

            val notificationConfigurations = notificationConfigurationList.notificationConfigurationList
            val notificationManager = context.getSystemService(NotificationManager::class.java)!!
            notificationConfigurations.notificationConfigurationList.forEach { notificationConfiguration ->
                val notificationName = notificationConfiguration.name
                // config chooses the channel importance below: 0 gives NONE with lights off, 1
                // gives DEFAULT, and 2 gives LOW with vibration on. Any other value keeps DEFAULT.
                val notificationImportance = notificationConfiguration.config
                val notificationChannelId = notificationConfiguration.channelId
                // This block runs only on API 26 and above, and only when a lookup by the
                // configuration's name or by its channel id finds no channel.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(
                        notificationName
                    ) == null) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(
                        notificationChannelId
                    ) == null)
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        var ni = NotificationManager.IMPORTANCE_DEFAULT
                        when (notificationImportance) {
                            0 -> ni = NotificationManager.IMPORTANCE_NONE
                            1 -> ni = NotificationManager.IMPORTANCE_DEFAULT

                            2 -> ni = NotificationManager.IMPORTANCE_LOW
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            val channel = NotificationChannel(
                                notificationChannelId, notificationConfiguration.name, ni
                            )
                            if (notificationImportance == 0) {
                                channel.enableLights(false)
                            } else {
                                channel.enableLights(true)
                            }
                            channel.lightColor = Color.RED
                            channel.setShowBadge(true)

                            // getIdentifier returns the numeric raw resource id for
                            // soundEnum.resourceName, or 0 when no raw resource has that name, in
                            // which case the URI ends in "/0".
                            val resSound = notificationConfiguration.soundEnum.resourceName
                            val soundUri: Uri = Uri.parse(
                                ("android.resource://com.lanvaria.tornv2301860/" + context.resources.getIdentifier(
                                    resSound, "raw", context.packageName
                                ))
                            )
                            channel.setSound(
                                soundUri, NotificationChannelManager.defaultAudioAttributes()
                            )
                            // Importance 2 enables vibration. Other values set a pattern of a 0 ms
                            // wait followed by 500 ms of vibration.
                            if (notificationImportance == 2) {
                                channel.enableVibration(true)
                            } else {
                                channel.setVibrationPattern(
                                    longArrayOf(
                                        0, 500
                                    )
                                )
                            }
                            notificationManager.createNotificationChannel(channel)
                        }
                    }
                }
            }
            // Maps each existing channel's name, lowercased in the device locale, to its id. For
            // example, "Messages" with id "msg" becomes {"messages":"msg"}, and the map is sent as
            // JSON. Names that lowercase to the same text keep only the last id seen.
            if (Build.VERSION.SDK_INT >= 26) {
                val channels = HashMap<String, String>()
                for (channel in notificationManager.notificationChannels) {
                    channels[channel.name.toString().lowercase(Locale.getDefault())] =
                        channel.id
                }

                APIService(context).updateAllChannels(Gson().toJson(channels))
            }
            // Storing the configuration list as JSON in settingsData means it is saved by the same
            // setUserSettingsFromLogin call as the other settings.
            settingsData.notificationConfigurationList =
                Gson().toJson(notificationConfigurationList.notificationConfigurationList)

            settingsRepo.setUserSettingsFromLogin(settingsData)
        }

        val userStatRepo = UserStatsRepository(context)
        val userDataJson = response.optJSONObject("userData")
        // Without a userData object, all nine stats are stored as 100.
        if (userDataJson == null) {
            val userStatsData = UserStatsData(100, 100, 100, 100, 100, 100, 100, 100, 100)
            userStatRepo.setUserSettingsFromLogin(userStatsData)
        } else {
            // The keys mix camelCase and all-lowercase names (educationstamp, travelstamp,
            // drugtime); a missing one throws after the login data and settings are already saved.
            val userStatsData = UserStatsData(
                energy = userDataJson.getInt("energy"),
                nerve = userDataJson.getInt("nerve"),
                maxEnergy = userDataJson.getInt("maxEnergy"),
                maxNerve = userDataJson.getInt("maxNerve"),
                educationStamp = userDataJson.getInt("educationstamp"),
                travelStamp = userDataJson.getInt("travelstamp"),
                drugTime = userDataJson.getInt("drugtime"),
                booster = userDataJson.getInt("booster"),
                serverTimestamp = userDataJson.getInt("serverTimestamp"),
            )

            userStatRepo.setUserSettingsFromLogin(userStatsData)
        }
        SessionController(context)

        // Sentry and Firebase Analytics both receive the numeric player id as text, so later
        // reports from either are tied to this player.
        val user = User()
        user.id = userData.id.toString()
        user.email = userData.email
        Sentry.setUser(user)
        settingsRepository.setInstallReferrerData("")

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics.setUserId(userData.id.toString())

    }

    /**
     * The device token must be non-null: the !! throws before the post, and the preference wipe
     * below is then never reached.
     */
    fun clearSession() {
        AppLoggerHolder.logger.e()
        //Delete device Token
        val httpSender = HttpSender(context)
        val apiCfg = TornUrls(context)
        val uRep = UserRepository(context)
        val deviceToken = uRep.token
        val userData = UserRepository(context.applicationContext).read()
        // Asks the server to remove this device token for the player, who is identified by id and
        // api_token.
        httpSender.post(
            apiCfg.getMobilePageUrl(),
            FormBody.Builder()
                .add("player_id", userData.id.toString())
                .add("api_token", userData.apiToken)
                .add("step", "removeDeviceToken")
                .add("device_token", deviceToken!!)
                .add("deviceOSType", "android")
                .build()
        )

        //Clear all saved data
        val deviceToken1 = uRep.token
        // The token and zoom level are read before the wipe and written back after it, so only
        // these two values survive logout. Everything else in the SharedPrefManager file is
        // removed.
        val zoom = settingsRepository.zoomLevel
        // Mode 0 is Context.MODE_PRIVATE.
        val preferences: SharedPreferences = context.getSharedPreferences("SharedPrefManager", 0)
        val editor = preferences.edit()
        editor.clear()
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // restores below see the cleared state.
        editor.apply()
        uRep.token = deviceToken1
        settingsRepository.zoomLevel = zoom

        //Clear the user id in Firebase Analytics
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // Passing null clears the analytics user id that saveLoginResponse set.
        firebaseAnalytics.setUserId(null)
    }

    fun runInBackground() {
        // Each call starts a fresh IO-dispatcher coroutine and returns at once; the caller gets no
        // Job back and is not told when the clearing ends.
        CoroutineScope(Dispatchers.IO).launch {
            clearSession()
        }
    }
}
