/*
 * Creates Android notification channels from NotificationData, replacing any existing channel
 * whose id contains the data's name. createChannel finds and deletes that channel, stores a fresh
 * random channel id back into the data, and builds the new channel's importance, lights, sound and
 * vibration from the data's config value. channelExists serves as the guard before deletion.
 */
package app.browser3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.lanvaria.tornv2301860.data.NotificationData;

import java.util.Iterator;
import java.util.Random;

import logging.AppLogger;

public final class NotificationChannelManager {

    public final Context context;
    public final NotificationManager notificationManager;

    public NotificationChannelManager(Context context) {
        this.context = context;
        this.notificationManager = context.getSystemService(NotificationManager.class);
    }

    public final boolean channelExists(String channelId) {
        // Below API 26 channels do not exist, so this reports true without asking the manager.
        return Build.VERSION.SDK_INT < 26 || this.notificationManager.getNotificationChannel(channelId) != null;
    }

    public static AudioAttributes defaultAudioAttributes() {
        return new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
    }

    public final void createChannel(NotificationData notificationData) {
        int importance;
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        String lowerCase = notificationData.getName().toLowerCase();

        // The first channel whose id contains the lowercased name wins; the match is a substring,
        // so "chat" also matches "groupchat_5".
        Iterator<NotificationChannel> it = notificationManager.getNotificationChannels().iterator();
        String id = "";
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            NotificationChannel next = it.next();
            if (next.getId().toLowerCase().contains(lowerCase.toLowerCase())) {
                id = next.getId();
                break;
            }
        }
        // An app can't change a created channel's settings, so the old channel is deleted and a
        // new id is made below.
        if (!id.equals("") && channelExists(id) && Build.VERSION.SDK_INT >= 26 && channelExists(id)) {
            notificationManager.deleteNotificationChannel(id);
        }

        // The id is the lowercased name, "_" and a random number from 0 to 999999998, e.g.
        // "chat_48213".
        notificationData.setChannelId(lowerCase.concat("_") + new Random().nextInt(999999999));
        notificationData.getConfig();
        AppLogger.info();
        // Config 0 gives IMPORTANCE_NONE, 2 gives IMPORTANCE_LOW, any other value
        // IMPORTANCE_DEFAULT.
        if (notificationData.getConfig() == 0) {
            importance = NotificationManager.IMPORTANCE_NONE;
        } else if (notificationData.getConfig() != 2) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        } else {
            importance = NotificationManager.IMPORTANCE_LOW;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(notificationData.getChannelId(), notificationData.getName(), importance);
            channel.enableLights(notificationData.getConfig() != 0);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            // A custom sound is used only when set and its scheme is android.resource; otherwise
            // the raw resource named by the sound enum is used, and a name with no such resource
            // gives id 0.
            if (!(notificationData.getCustomSoundUri() == null || !"android.resource".equals(Uri.parse(notificationData.getCustomSoundUri()).getScheme()))) {
                channel.setSound(Uri.parse(notificationData.getCustomSoundUri()), defaultAudioAttributes());
            } else {
                String soundName = notificationData.getSoundEnum().getResourceName();
                channel.setSound(Uri.parse("android.resource://com.lanvaria.tornv2301860/" + context.getResources().getIdentifier(soundName, "raw", context.getPackageName())), defaultAudioAttributes());
            }
            // Config 2 clears vibration; any other value vibrates 500 ms with no delay.
            if (notificationData.getConfig() == 2) {
                channel.setVibrationPattern(null);
            } else {
                channel.setVibrationPattern(new long[]{0, 500});
            }
            notificationManager.createNotificationChannel(channel);
        }
    }
}
