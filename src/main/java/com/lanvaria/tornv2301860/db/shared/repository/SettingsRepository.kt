package com.lanvaria.tornv2301860.db.shared.repository

import android.content.Context
import android.content.SharedPreferences
import com.lanvaria.tornv2301860.db.shared.data.SettingsData
import org.json.JSONObject

/**
 * Keeps the user's settings in the "SharedPrefManager" file, beside UserRepository and
 * SystemRepository.
 */
class SettingsRepository(context: Context) {
    companion object {
        private const val SETTINGS_DATA_ID = "s_id"
        private const val SETTINGS_DATA_ONLINE = "s_online"
        private const val SETTINGS_DATA_LAST_MSG_ID = "s_last_msg_id"
        private const val SETTINGS_DATA_LAST_EVENT_ID = "s_last_event_id"
        private const val SETTINGS_DATA_NOTIFICATIONS = "s_notifications"
        private const val SETTINGS_DATA_VOTE_STATUS = "s_vote_status"
        private const val SETTINGS_DATA_VOTE_TIMESTAMP = "s_vote_timestamp"
        private const val SETTINGS_DATA_NOTIFICATION_CONFIGURATION_LIST = "s_notification_configuration_list"
        private const val SETTINGS_DATA_NOTIFICATION_SETTINGS = "s_notification_settings"
        private const val SETTINGS_DATA_ZOOM_LEVEL = "s_zoom_level"
        private const val SETTINGS_DATA_CHECKED_INSTALL_REFERRER = "s_checked_install_referrer"
        private const val SETTINGS_DATA_INSTALL_REFERRER_DATA = "s_install_referrer_data"
        private const val SETTINGS_DATA_TORN_WIDGET_ENABLE = "s_torn_widget_enable"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("SharedPrefManager", Context.MODE_PRIVATE)

    /**
     * Percent of the normal page size, 100 when unset.
     */
    var zoomLevel: Float
        get() = sharedPreferences.getFloat(SETTINGS_DATA_ZOOM_LEVEL, 100f)
        set(value) {
            sharedPreferences.edit().putFloat(SETTINGS_DATA_ZOOM_LEVEL, value).apply()
        }

    var installReferrerData: String
        get() = sharedPreferences.getString(SETTINGS_DATA_INSTALL_REFERRER_DATA, "")!!
        set(value) {
            sharedPreferences.edit().putString(SETTINGS_DATA_INSTALL_REFERRER_DATA, value).apply()
        }

    var checkedInstallReferrer: Boolean
        get() = sharedPreferences.getBoolean(SETTINGS_DATA_CHECKED_INSTALL_REFERRER, false)
        set(value) {
            sharedPreferences.edit().putBoolean(SETTINGS_DATA_CHECKED_INSTALL_REFERRER, value).apply()
        }

    /**
     * JSON list of the notification configurations, null until the first login writes it.
     */
    var notificationConfigurationList: String?
        get() = sharedPreferences.getString(SETTINGS_DATA_NOTIFICATION_CONFIGURATION_LIST, null)
        set(value) {
            sharedPreferences.edit().putString(SETTINGS_DATA_NOTIFICATION_CONFIGURATION_LIST, value).apply()
        }

    /**
     * JSON list of the per-type notification choices (config and sound), null until first saved.
     */
    var notificationSettings: String?
        get() = sharedPreferences.getString(SETTINGS_DATA_NOTIFICATION_SETTINGS, null)
        set(value) {
            sharedPreferences.edit().putString(SETTINGS_DATA_NOTIFICATION_SETTINGS, value).apply()
        }

    /**
     * Whether the old RemoteViews widget (ui.TornWidget) is placed; its refresh receiver re-arms
     * the alarm only while this is set. Written at once, as the receiver may run right after.
     */
    var tornWidgetEnable: Boolean
        get() = sharedPreferences.getBoolean(SETTINGS_DATA_TORN_WIDGET_ENABLE, false)
        set(value) {
            sharedPreferences.edit().putBoolean(SETTINGS_DATA_TORN_WIDGET_ENABLE, value).commit()
        }

    fun read(): SettingsData {
        return SettingsData(
            id = sharedPreferences.getInt(SETTINGS_DATA_ID, 0),
            lastMsgId = sharedPreferences.getInt(SETTINGS_DATA_LAST_MSG_ID, 0),
            lastEventId = sharedPreferences.getInt(SETTINGS_DATA_LAST_EVENT_ID, 0),
            notification = sharedPreferences.getBoolean(SETTINGS_DATA_NOTIFICATIONS, true),
            online = sharedPreferences.getBoolean(SETTINGS_DATA_ONLINE, false),
            voteStatus = sharedPreferences.getInt(SETTINGS_DATA_VOTE_STATUS, 0),
            voteTimestamp = sharedPreferences.getInt(SETTINGS_DATA_VOTE_TIMESTAMP, 0),
            notificationConfigurationList = notificationConfigurationList,
            zoomLevel = zoomLevel,
        )
    }

    fun write(settingsData: SettingsData) {
        sharedPreferences.edit()
            .putInt(SETTINGS_DATA_ID, settingsData.id)
            .putInt(SETTINGS_DATA_LAST_MSG_ID, settingsData.lastMsgId)
            .putInt(SETTINGS_DATA_LAST_EVENT_ID, settingsData.lastEventId)
            .putBoolean(SETTINGS_DATA_NOTIFICATIONS, settingsData.notification)
            .putBoolean(SETTINGS_DATA_ONLINE, settingsData.online)
            .putInt(SETTINGS_DATA_VOTE_STATUS, settingsData.voteStatus)
            .putInt(SETTINGS_DATA_VOTE_TIMESTAMP, settingsData.voteTimestamp)
            .putString(SETTINGS_DATA_NOTIFICATION_CONFIGURATION_LIST, settingsData.notificationConfigurationList)
            .putFloat(SETTINGS_DATA_ZOOM_LEVEL, settingsData.zoomLevel)
            .apply()
    }

    /**
     * Takes the settings the server sends with the start-up answer ("settings" object); fields it
     * leaves out keep their stored values.
     */
    fun updateSettingsOnStart(data: JSONObject) {
        val settings = data.optJSONObject("settings") ?: return
        write(read().apply {
            id = settings.optInt("id", id)
            lastMsgId = settings.optInt("last_msg_id", lastMsgId)
            lastEventId = settings.optInt("last_event_id", lastEventId)
            notification = settings.optInt("notifications", if (notification) 1 else 0) == 1
            online = settings.optInt("online", if (online) 1 else 0) == 1
            voteStatus = settings.optInt("vote_status", voteStatus)
            voteTimestamp = settings.optInt("vote_timestamp", voteTimestamp)
        })
    }
}
