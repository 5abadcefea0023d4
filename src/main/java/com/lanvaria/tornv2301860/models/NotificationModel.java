package com.lanvaria.tornv2301860.models;

import com.lanvaria.tornv2301860.enums.TornSounds;
import com.lanvaria.tornv2301860.services.NotificationConfigurationService;

import java.util.Locale;

/**
 * One notification type in the configuration kept after login: config 1 enabled, 2 silent,
 * 0 disabled, its sound and its channel. A new one starts from the type's defaults, on the channel
 * named after the type.
 */
public class NotificationModel {
    public int id;
    public String name;
    public int config;
    public TornSounds soundEnum;
    public String channelId;
    public String soundUri;

    public NotificationModel(NotificationConfigurationService.DefaultNotificationsItems item) {
        this.id = item.id;
        this.name = item.name;
        this.config = item.config;
        this.soundEnum = item.soundEnum;
        this.channelId = item.name.toLowerCase(Locale.ROOT);
        this.soundUri = null;
    }
}
