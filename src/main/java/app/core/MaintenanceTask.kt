/*
 * Runs one maintenance job on whatever thread executes this Runnable, chosen by taskId. Id 0 sends
 * two admin-only requests to the live mobile page. Id 1 clears the app cache on a version change
 * or when the last clear is over a week old. Id 2 recreates notification channels once on API 26
 * and later. Every other id sets an analytics user property and refreshes admin user ids from
 * Firebase Remote Config. Each job takes its Context from owner; the version code and flag it
 * stores keep jobs 1 and 2 from redoing their one-time work.
 */
package app.core

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanvaria.tornv2301860.utils.AdminUtils
import app.browser3.AppHelper
import app.browser3.CacheCleaner
import app.browser3.NotificationChannelManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.NotificationData
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class MaintenanceTask(val owner: MaintenanceRunner, val taskId: Int) : Runnable {
    override fun run() {
        when (taskId) {
            0 -> {
                val serverRepository = ServerRepository(owner.context)
                val services = owner.services
                val networkSender = services.sender
                val context = services.context
                val workerCallback = WorkerCallback(serverRepository, 0)
                // The admin check runs before each request, and each request gets its own
                // WorkerCallback over the same ServerRepository; a non-admin user sends nothing.
                if (AdminUtils.isCurrentUserAdmin(context)) {
                    val param = services.adminParams()
                    param.add("step", "getAdminBasicAccess")
                    networkSender.request(
                        TornUrls.liveUrl() + TornUrls.MOBILE_PAGE,
                        param.build(),
                        workerCallback
                    )
                }
                val workerCallback2 = WorkerCallback(serverRepository, 1)
                if (AdminUtils.isCurrentUserAdmin(context)) {
                    val param = services.adminParams()
                    param.add("step", "getAdminDevServers")
                    networkSender.request(
                        TornUrls.liveUrl() + TornUrls.MOBILE_PAGE,
                        param.build(),
                        workerCallback2
                    )
                }
            }
            1 -> {
                val context = owner.context
                val systemRepository = SystemRepository(context)
                // Stored version code is older than this build: clear the cache once
                if (2329 > systemRepository.appVersionCode) {
                    CacheCleaner.clearAppCache(context)
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(Intent("intent_action_clear_cache"))
                    systemRepository.appVersionCode = 2329
                }
                // Clear the cache again when the last clearing is more than a week ago
                val appLastClearedCacheTime = systemRepository.appLastClearedCacheTime
                // Adding 7 to DAY_OF_MONTH rolls over month and year ends, so a clear on day 28 of
                // a 31-day month is due on day 4 of the next. A stored time of 0 makes the due
                // time a week after the epoch, so the cache is cleared.
                val nextClearDue = Calendar.getInstance()
                nextClearDue.timeInMillis = appLastClearedCacheTime
                nextClearDue.add(Calendar.DAY_OF_MONTH, 7)
                val now = Calendar.getInstance()
                now.timeInMillis = System.currentTimeMillis()
                if (now.after(nextClearDue)) {
                    CacheCleaner.clearAppCache(context)
                }
            }
            2 -> {
                // Notification channels exist only from API 26, so older devices skip this job
                // entirely.
                if (Build.VERSION.SDK_INT >= 26) {
                    val context = owner.context
                    val systemRepository = SystemRepository(context)
                    if (!systemRepository.updatedNotificationChannels) {
                        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
                        val notificationChannels = notificationManager.notificationChannels
                        val settingsRepository = SettingsRepository(context)
                        val type = object : TypeToken<List<NotificationData>>() {}.type
                        var list: List<NotificationData>
                        // The list comes from the first source that parses: the stored
                        // notificationSettings JSON, then the notificationConfigurationList array
                        // inside the settings JSON, then AppHelper.buildNotificationList().
                        try {
                            val notificationSettings = settingsRepository.notificationSettings
                            list = Gson().fromJson<List<NotificationData>>(notificationSettings, type)
                        } catch (e: Exception) {
                            try {
                                val configList = settingsRepository.settings.notificationConfigurationList
                                val configArray = JSONObject(configList).getJSONArray("notificationConfigurationList")
                                list = Gson().fromJson<List<NotificationData>>(configArray.toString(), type)
                            } catch (e2: Exception) {
                                list = AppHelper.buildNotificationList()
                            }
                        }
                        for (notificationChannel in notificationChannels) {
                            // Only channels not named system whose sound is exactly this resource
                            // URI are recreated; all others are left as they are.
                            if (notificationChannel.name != "system" && notificationChannel.sound != null && notificationChannel.sound.toString() == "android.resource://com.lanvaria.tornv2301860/0") {
                                var notificationData: NotificationData? = null
                                // Names match case-insensitively and the first match wins; with no
                                // match createChannel receives null.
                                for (data in list) {
                                    if (data.name.lowercase() == notificationChannel.name.toString().lowercase()) {
                                        notificationData = data
                                        break
                                    }
                                }
                                NotificationChannelManager(context).createChannel(notificationData)
                            }
                        }
                        // The flag is set even when no channel matched, so the scan is not
                        // repeated; an exception thrown by createChannel leaves it unset.
                        systemRepository.updatedNotificationChannels = true
                    }
                }
            }
            else -> {
                val context = owner.context
                try {
                    val userId = UserRepository(context).id
                    if (userId != -1) {
                        FirebaseAnalytics.getInstance(context).setUserProperty("torn_user_id", userId.toString())
                    }
                    val remoteConfig = FirebaseRemoteConfig.getInstance()
                    // Tasks.await blocks until each task finishes and throws on the main thread,
                    // so this job must run on a background thread. A real fetch is allowed at most
                    // once per hour (60 * 60 seconds).
                    Tasks.await(remoteConfig.setConfigSettingsAsync(
                        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(60 * 60L)
                            .build()
                    ))
                    Tasks.await(remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults))
                    // Defaults are set before fetchAndActivate, so getString falls back to the
                    // bundled value when the fetched config has no admin_user_ids key.
                    Tasks.await(remoteConfig.fetchAndActivate())
                    val serverRepository = ServerRepository(context)
                    val jsonArray = JSONArray(remoteConfig.getString("admin_user_ids"))
                    // An empty array leaves the stored admin ids unchanged, so a config listing
                    // none cannot clear them.
                    if (jsonArray.length() > 0) {
                        serverRepository.setAdminUserIds(jsonArray.toString())
                    }
                } catch (e: Exception) {
                    // A failed fetch, an interrupted wait or an unparseable admin_user_ids string
                    // ends the job with only a printed stack trace.
                    e.printStackTrace()
                }
            }
        }
    }
}
