package com.lanvaria.tornv2301860.data

import com.google.gson.annotations.SerializedName
import com.lanvaria.tornv2301860.enums.TornSounds
import com.lanvaria.tornv2301860.services.NotificationConfigurationService

/**
 * The settings of one notification type: [config] 1 enabled, 2 silent, 0 disabled; the sound and,
 * for [TornSounds.CUSTOM], the picked sound's URI; the id of its notification channel.
 */
data class NotificationData(
    var id: Int = 0,
    var name: String = "",
    var config: Int = NotificationConfigurationService.ENABLE,
    var soundEnum: TornSounds = TornSounds.DATA2,
    var channelId: String = "",
    @SerializedName("soundUri")
    var customSoundUri: String? = null,
)
