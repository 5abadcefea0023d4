package com.lanvaria.tornv2301860.db.shared.data

/**
 * The user's settings as stored by SettingsRepository; the login fills the first eight from the
 * server's "settings" object.
 */
data class SettingsData(
    var id: Int,
    var lastMsgId: Int,
    var lastEventId: Int,
    var notification: Boolean,
    var online: Boolean,
    var voteStatus: Int,
    var voteTimestamp: Int,
    var notificationConfigurationList: String?,
    var zoomLevel: Float,
)
