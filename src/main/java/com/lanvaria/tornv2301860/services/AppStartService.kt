/*
 * Runs start-up housekeeping as soon as an instance is constructed: cache clearing, a one-time
 * notification channel update and, for admin users with a network connection, fetching admin
 * server data. Each task runs on its own background thread, so construction returns immediately
 * and the tasks finish in no fixed order. Flags in SystemRepository keep the version-based cache
 * clear and the channel update from repeating, and admin results are stored in ServerRepository.
 */
package com.lanvaria.tornv2301860.services

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import com.lanvaria.tornv2301860.utils.AdminUtils
import com.lanvaria.tornv2301860.utils.FilesUtil
import com.lanvaria.tornv2301860.utils.GeneralUtils
import com.lanvaria.tornv2301860.utils.NetworkUtil
import com.lanvaria.tornv2301860.utils.NotificationsChannelUtils
import com.lanvaria.tornv2301860.utils.Utils
import java.util.Locale
import org.json.JSONException

class AppStartService(val context: Context) {

    companion object {
        private const val TAG = "AppStartService"
    }

    private val apiService = APIService(context)

    init {
        handleClearCache()
        handleUpdate()
        if (AdminUtils.isCurrentUserAdmin(context) && NetworkUtil.isConnected(context)) {
            fetchAdminData()
        }

    }

    /**
     * The two checks are independent, so one start can clear the cache twice when the stored
     * version code is below 2254 and Utils.isDateHasCome also returns true for the stored clear
     * time with 7.
     */
    private fun handleClearCache() {
        val thread = Thread {
            val systemRepository = SystemRepository(context)
            val lastSavedAppVersion = systemRepository.appVersionCode
            // Clear the cache once when a newer app version code is seen
            if (2254 > lastSavedAppVersion) {
                FilesUtil.clearCacheOnly(context)
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("intent_action_clear_cache"))
                // Storing 2254 makes the check false on later starts; a stored 2253, for example,
                // triggers one clear and then none after.
                systemRepository.appVersionCode = 2254
            }

            if (Utils.isDateHasCome(systemRepository.appLastClearedCacheTime, 7)) {
                FilesUtil.clearCacheOnly(context)
            }
        }
        thread.start()
    }

    private fun handleUpdate() {
        // Notification channels exist only on API 26 and above, so older devices skip this
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val thread = Thread {
                val systemRepository = SystemRepository(context)
                // The flag is set only after the loop finishes, so if the thread stops midway the
                // update runs again on the next start.
                if (systemRepository.updatedNotificationChannels) return@Thread
                val channelsList = NotificationsChannelUtils(context).getNotificationChannelsList()
                val notificationsList = GeneralUtils.getNotificationSettings(context)
                for (channel in channelsList) {
                    if (channel.name != "system") {
                        if ((channel.sound != null) && (channel.sound.toString() ==
                                        "android.resource://com.lanvaria.tornv2301860/0")) {
                            // Names are compared lowercased with Locale.ROOT; when no setting
                            // matches, null is passed to updateChannel.
                            val notificationData = notificationsList.firstOrNull {
                                it.name.lowercase(Locale.ROOT) ==
                                        channel.name.toString().lowercase(Locale.ROOT)
                            }
                            NotificationsChannelUtils(context).updateChannel(notificationData)
                        }
                    }
                }
                systemRepository.updatedNotificationChannels = true
            }
            thread.start()
        }
    }

    fun fetchAdminData() {
        // The condition is checked again here because this method is public and can be called
        // outside init.
        if (AdminUtils.isCurrentUserAdmin(context) && NetworkUtil.isConnected(context)) {
            val thread = Thread {
                val repository = ServerRepository(context)

                // Both requests are issued back to back without waiting on each other, and each
                // stores its own result in the repository.
                apiService.getAdminBasicAccess { response, status ->
                    try {
                        response?.getString("key")?.let { repository.setServerPass(it) }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                apiService.getAdminDevServers { response, status ->
                    try {
                        val serversList = ArrayList<String>()
                        val jsonArray = response?.getJSONArray("servers") ?: return@getAdminDevServers
                        for (i in 0 until jsonArray.length()) {
                            val serverName = jsonArray.getString(i)
                            serversList.add(serverName)
                        }
                        // The collected server names are stored as a Gson-serialised JSON array
                        // string, in the order the response listed them.
                        val json = Gson().toJson(serversList)
                        repository.setServerList(json)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            thread.start()
        }
    }
}
