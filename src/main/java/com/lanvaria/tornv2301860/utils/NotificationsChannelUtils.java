/*
 * Builds, replaces and inspects the app's Android notification channels for notification items
 * held as either NotificationModel or NotificationData. Creation turns an item's config into
 * lights, vibration and importance, and its sound into a URI: either a custom URI string or a raw
 * resource resolved by name. Android keeps a channel's sound and vibration fixed once it exists,
 * so updateChannel deletes the matching channel and recreates it under a fresh random id, writing
 * that id back into the item. Lookups read the live channels on Android O and later, and fall back
 * to the stored configuration list on older versions. The NotificationManager is fetched once and
 * shared by every method, and most operations do nothing below O.
 */
package com.lanvaria.tornv2301860.utils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.lanvaria.tornv2301860.data.NotificationData;
import com.lanvaria.tornv2301860.models.NotificationModel;
import com.lanvaria.tornv2301860.services.NotificationConfigurationService;
import com.lanvaria.tornv2301860.enums.TornSounds;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class NotificationsChannelUtils {
    private final Context context;
    /**
     * Set once in the constructor and used by every channel operation, so an instance must not be
     * used before construction completes.
     */
    private final NotificationManager notificationManager;

    public NotificationsChannelUtils(Context context) {
        this.context = context;
        // The class-based getSystemService overload exists only from API 23. Older versions look
        // the service up by its string name and cast it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = context.getSystemService(NotificationManager.class);
        }else
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    public void createChannel(final NotificationModel item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Importance comes from the item's config. On API 24 and 25 this branch runs, but the
            // overload it calls still checks for O, so nothing is created there.
            int importance = getImportanceByConfig(item.config);
            createChannel(item, importance);
        }
    }

    public void createChannel(final NotificationModel item, int importance) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The id, name and importance come straight from the item. If a channel with this id
            // already exists, Android does not replace its sound or vibration, which is why
            // updateChannel switches to a new id.
            NotificationChannel mChannel = new NotificationChannel(item.channelId, item.name, importance);
            // Lights are on for every config except DISABLE, including SILENT.
            mChannel.enableLights(item.config != NotificationConfigurationService.DISABLE);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            // A custom URI string takes priority. Otherwise soundEnum must be non-null, because
            // its resource name is resolved through getRawUri.
            if(item.soundUri != null){
                mChannel.setSound(Uri.parse(item.soundUri),getAudioAttributes());
            }else {
                mChannel.setSound(getRawUri(item.soundEnum.getResourceName()),getAudioAttributes());
            }
            // SILENT clears the vibration pattern. Every other config gets {0, 500}: no delay,
            // then 500 ms of vibration.
            if(item.config == NotificationConfigurationService.SILENT){
                mChannel.setVibrationPattern(null);
            }else {
                mChannel.setVibrationPattern(new long[]{0, 500});
            }
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Same channel construction as the NotificationModel overload, but read through
     * NotificationData accessors, with the importance supplied by the caller.
     */
    public void createChannel(final NotificationData item, int importance) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(item.getChannelId(), item.getName(), importance);
            mChannel.enableLights(item.getConfig() != NotificationConfigurationService.DISABLE);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            if(item.getCustomSoundUri() != null){
                mChannel.setSound(Uri.parse(item.getCustomSoundUri()),getAudioAttributes());
            }else {
                mChannel.setSound(getRawUri(item.getSoundEnum().getResourceName()),getAudioAttributes());
            }
            if(item.getConfig() == NotificationConfigurationService.SILENT){
                mChannel.setVibrationPattern(null);
            }else {
                mChannel.setVibrationPattern(new long[]{0, 500});
            }
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public void updateChannel(final NotificationModel item){
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The lowercased name is used as a substring probe. For example, tag "chat" returns
            // the first channel id containing "chat", such as "chat_4821" or "groupchat_9".
            String tag = item.name.toLowerCase();
            String channelId = getChannelIdByEvent(tag);

            Log.d("TAG", "updateChannel: " + new Gson().toJson(item));

            // An empty string means no channel matched, so there is nothing to delete before
            // recreating.
            if(!channelId.equals("")){
               if(isChannelExist(channelId)){
                   deleteChannel(channelId);
               }
            }
            // Mutates the caller's item, so after this call it holds the new id, e.g. "chat_"
            // followed by a random number. createChannel then derives importance from the config.
            item.channelId = generateNewChannelName(tag);
            createChannel(item);
        }
    }

    public void updateChannel(final NotificationData item){
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String tag = item.getName().toLowerCase();
            String channelId = getChannelIdByEvent(tag);

            Log.d("TAG", "updateChannel: " + new Gson().toJson(item));

            if(!channelId.equals("")){
                if(isChannelExist(channelId)){
                    deleteChannel(channelId);
                }
            }
            // As in the NotificationModel overload, the item's id is replaced before the channel
            // is rebuilt with importance recomputed from its config.
            item.setChannelId(generateNewChannelName(tag));
            int importance = getImportanceByConfig(item.getConfig());
            createChannel(item, importance);
        }
    }

    public void createSystemChannel(){
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // A fixed "system" channel with IMPORTANCE_NONE: no lights, vibration, badge or sound.
            // Calling this again reuses the same id.
            NotificationChannel mChannel = new NotificationChannel("system", "system", NotificationManager.IMPORTANCE_NONE);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mChannel.setSound(null,null);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public void deleteChannel(String channelId){
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The existence check makes deleting an unknown id a no-op.
            if (isChannelExist(channelId))
                notificationManager.deleteNotificationChannel(channelId);
        }
    }

    /**
     * Below O there are no channels, so the answer is always true and callers proceed as if the
     * channel were present.
     */
    public boolean isChannelExist(String channelId) {
        if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            return true;

        if (notificationManager.getNotificationChannel(channelId) != null)
            return true;
        else
            return false;

    }

    /**
     * getNotificationChannels needs API 26. Its callers here are either gated on O or annotated
     * with TargetApi.
     */
    public List<NotificationChannel> getNotificationChannelsList() {
        return notificationManager.getNotificationChannels();
    }

    /**
     * Matching is case-insensitive and by substring, in the order the system returns channels.
     * Returns "" when none match, never null.
     */
    public String getChannelIdByEvent(String tag) {
        for (NotificationChannel notificationChannel : this.getNotificationChannelsList()) {
            if (notificationChannel.getId().toLowerCase().contains(tag.toLowerCase())) {
                return notificationChannel.getId();
            }
        }
        return "";
    }


    private AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
    }

    public Uri getRawUri(String fileName) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + "com.lanvaria.tornv2301860" + "/" + context.getResources().getIdentifier(fileName, "raw", context.getPackageName()));
    }

    public void redirectToChannelSettings(NotificationModel item) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created first so the settings screen opens on an existing channel.
            if(!isChannelExist(item.channelId))
                createChannel(item);

            // The settings screen opens for the item's channel id.
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getApplicationContext().getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, item.channelId)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }
    }


    /**
     * Same settings action as above but without a channel id, so no single channel is targeted.
     */
    public void redirectToNotificationSettings() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getApplicationContext().getPackageName())
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Returns null below O, when the channel is missing, or when it has no sound. Otherwise it
     * first tries the sound's display name from the content resolver, then falls back to treating
     * the URI as a raw resource.
     */
    public TornSounds getChannelSound(String channelId) {
        TornSounds soundEnum = null;
        String title = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

            if(channel == null || channel.getSound() == null)
                return soundEnum;

            Uri soundUri = channel.getSound();
            Cursor cursor = context.getContentResolver().query(soundUri, null, null, null, null);
            // Each path closes the cursor: the finally block when a row exists, the else-if branch
            // when the cursor is empty.
            if(cursor != null && cursor.moveToFirst()) {
                try {
                    // If the column is absent or the name maps to no sound, the exception is sent
                    // to Sentry and title or soundEnum stays null, which triggers the fallback
                    // below.
                    int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                    title = FilesUtil.getSoundName(cursor.getString(columnIndex));
                    soundEnum = TornSounds.findByTitle(title);
                } catch (Exception e) {
                    Sentry.captureException(e);
                } finally {
                    cursor.close();
                }
            } else if(cursor != null) {
                cursor.close();
            }

            // Fall back to resolving the sound from the raw resource behind the URI
            if(title == null || soundEnum == null) {
                Integer soundId = FilesUtil.getResourceIdFromUri(channel.getSound());

                if(soundId != null) {
                    TypedValue type = new TypedValue();
                    // With resolveRefs true, TypedValue.string holds the resource's file path, and
                    // only the file name from it is matched against TornSounds.
                    context.getResources().getValue(soundId, type, true);
                    String rawPath = type.string.toString();
                    String fileName = FilesUtil.getFileNameFromRawPath(rawPath);
                    soundEnum = TornSounds.findByName(fileName);
                }
            }
        }
        return soundEnum;
    }

    /**
     * Appends "_" and a random number from 0 to 999999998. For example, "chat" may become
     * "chat_57310244".
     */
    public String generateNewChannelName(String tag){
        String newTagName = tag.concat("_");
        Random random = new Random();
        newTagName += String.valueOf(random.nextInt(999999999));
        return newTagName;
    }

    @TargetApi(android.os.Build.VERSION_CODES.O)
    public String getChannelsJsonList() {
        HashMap<String, String> nameChannelIdsList = new HashMap<>();

        for (NotificationChannel notificationChannel : this.getNotificationChannelsList()) {
            // Keys are lowercased channel names and values are ids. When two channels share a
            // name, the one iterated last wins.
            nameChannelIdsList.put(notificationChannel.getName().toString().toLowerCase(), notificationChannel.getId());
        }

        Gson gson = new Gson();
        return gson.toJson(nameChannelIdsList);
    }

    public Map<String, String> getAllChannelsList() {
        Map<String, String> nameChannelIdsList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the map reflects the system's live channels, keyed by lowercased
            // name.
            nameChannelIdsList = getChannelsList();
        } else {
            // Before O the map comes from the stored configuration instead.
            nameChannelIdsList = getDefaultChannelsList();
        }

        return nameChannelIdsList;
    }

    @TargetApi(android.os.Build.VERSION_CODES.O)
    public Map<String, String> getChannelsList() {
        Map<String, String> nameChannelIdsList = new HashMap<String, String>();

        for (NotificationChannel notificationChannel : this.getNotificationChannelsList()) {
            nameChannelIdsList.put(notificationChannel.getName().toString().toLowerCase(), notificationChannel.getId());
        }

        return nameChannelIdsList;
    }

    public Map<String, String> getDefaultChannelsList () {

        NotificationConfigurationService notificationConfigurationService = NotificationConfigurationService.getInstance(context);

        List<NotificationModel> list = notificationConfigurationService.getNotificationConfigurationList().getNotificationConfigurationList();

        Map<String, String> nameChannelIdsList = new HashMap<>();

        for (NotificationModel item: list) {
            // Keys keep item.name as stored, without lowercasing, unlike getChannelsList.
            // Duplicate names keep the last item.
            nameChannelIdsList.put(item.name, item.channelId);
        }

        return nameChannelIdsList;
    }

    public String getDefaultChannelsJsonList () {

        NotificationConfigurationService notificationConfigurationService = NotificationConfigurationService.getInstance(context);

        List<NotificationModel> list = notificationConfigurationService.getNotificationConfigurationList().getNotificationConfigurationList();

        HashMap<String, String> nameChannelIdsList = new HashMap<>();

        for (NotificationModel item: list) {
            // Same map as getDefaultChannelsList, serialized by Gson into a JSON object of name to
            // channel id.
            nameChannelIdsList.put(item.name, item.channelId);
        }

        Gson gson = new Gson();
        return gson.toJson(nameChannelIdsList);
    }

    public int getImportanceByConfig(int config) {
        // SILENT maps to IMPORTANCE_LOW. Every other value, DISABLE included, maps to
        // IMPORTANCE_DEFAULT.
        return config != NotificationConfigurationService.SILENT ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW;
    }
}
