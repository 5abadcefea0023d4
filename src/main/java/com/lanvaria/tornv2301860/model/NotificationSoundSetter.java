/*
 * Callback that receives a chosen sound Uri and applies it, together with the stored
 * NotificationData, to the NotificationViewModel through a static helper, returning that helper's
 * result.
 */
package com.lanvaria.tornv2301860.model;

import android.net.Uri;

import com.lanvaria.tornv2301860.data.NotificationData;

import functions.FlowCollector;

public final class NotificationSoundSetter implements FlowCollector {
    public final NotificationData data;
    public final NotificationViewModel viewModel;

    public NotificationSoundSetter(NotificationData notificationData, NotificationViewModel notificationViewModel) {
        this.viewModel = notificationViewModel;
        this.data = notificationData;
    }

    @Override
    public final Object invoke(Object obj) {
        return NotificationViewModel$setCustomSound$1.applySound(this.viewModel, this.data, (Uri) obj);
    }
}
