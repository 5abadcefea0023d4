/*
 * Helper that shapes a push notification's NotificationCompat.Builder from the incoming Bundle.
 * Each public method parses the JSON in the "payload" extra and branches on its "event" field.
 * That field picks the sound, vibration, small icon and notification id, whether message and event
 * notifications are merged into an inbox view, and whether the push is shown at all. Default
 * SharedPreferences carry the shared state: per-event sound names, quiet-hours and snooze
 * settings, and the "merged-<event>" history with its "<event>-count". They also hold the logout
 * and registration flags. Known events get fixed ids, so a new push of the same kind replaces the
 * previous notification. A delete intent and a receiver wipe the merged history when that
 * notification is dismissed.
 */
package com.dv;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.InboxStyle;
import android.util.Log;
import android.util.Range;

import com.adobe.phonegap.push.PushConstants;
import com.lanvaria.tornv2301860.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DVPushService implements PushConstants {
    private static final String LOG_TAG = "Torn";
    private static final String TORN_GROUP_KEY = "torn_group";
    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
    /**
     * Upper limit on stored earlier lines added under the newest message, so a merged notification
     * shows at most three message lines plus an "(And N more)" line.
     */
    private static final int MESSAGES_COUNT_IN_NOTIFICATION = 2;

    /**
     * Fixed notification ids for known events, assigned in getNotId. Every other event gets a
     * random id instead.
     */
    private static final int MESSAGE = 1;
    private static final int EVENT = 2;
    private static final int ENERGY = 3;
    private static final int NERVE = 4;
    private static final int DRUG = 5;
    private static final int BOOSTER = 6;
    private static final int EDUCATION = 7;
    private static final int TRAVEL = 8;
    private static final int CHAIN = 9;
    private static final int REGISTRATION = 100;
    private static final int LOGOUT = 101;
    private static final int CLEAR = 102;

    /**
     * Returns "" when the key is absent or the payload is missing or is not valid JSON, never
     * null.
     */
    public String getPayloadData(Bundle extras, String key) {
        JSONObject notificationPayload = getNotificationPayload(extras);
        String event = getStringFromPayload(notificationPayload, key);

        return event;
    }

    /**
     * Sound name comes from the per-event preference first, and from the Bundle's "sound" extra
     * only when no preference is stored for the event. Silence is decided before vibration and
     * sound, because both depend on it.
     */
    public void setNotificationSound(Context context, Bundle extras, NotificationCompat.Builder mBuilder) {
        SharedPreferences prefs = getPref(context);
        JSONObject notificationPayload = getNotificationPayload(extras);
        String event = getStringFromPayload(notificationPayload, "event");
        String soundname = getSoundName(prefs, event);
        if (soundname == null) {
            soundname = extras.getString("sound");
        }

        boolean silenceMode = checkSilenceMode(context, prefs, event);
        setVibration(context, silenceMode, mBuilder);

        if (silenceMode) {
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/0");
            mBuilder.setSound(soundUri);
        } else {
            if ("ringtone".equals(soundname)) {
                mBuilder.setSound(Settings.System.DEFAULT_RINGTONE_URI);
            } else if (soundname != null && !soundname.contentEquals("default")) {
                // A named custom sound is looked up as a raw resource. The builder's sound is
                // cleared and the sound is played right away through a Ringtone, so it plays when
                // this method runs rather than when the notification is posted. If no such
                // resource exists the id is 0 and nothing plays.
                int soundId = context.getResources().getIdentifier(soundname, "raw", context.getPackageName());
                Log.d(LOG_TAG, Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId).toString());
                mBuilder.setSound(null);
                if (soundId != 0) {
                    try {
                        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        int vol = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, vol, 0);
                        Uri myUri1 = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
                        Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), myUri1);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }
        }
    }

    /**
     * A missing "payload" extra (NullPointerException from the constructor) or bad JSON leaves the
     * empty object, so callers always get a non-null JSONObject.
     */
    private JSONObject getNotificationPayload(Bundle extras) {
        String payloadString = extras.getString("payload");
        JSONObject notificationPayload = new JSONObject();
        try {
            notificationPayload = new JSONObject(payloadString);
        }  catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return notificationPayload;
    }

    /**
     * A missing key yields "", which callers treat as "no event".
     */
    private String getStringFromPayload(JSONObject notificationPayload, String key) {
        String event = "";
        try {
            event = notificationPayload.getString(key);
        }  catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
        return event;
    }

    /**
     * Returns 0 when the key is missing or not convertible to an int.
     */
    private int getIntFromPayload(JSONObject notificationPayload, String key) {
        int value = 0;
        try {
            value = notificationPayload.getInt(key);
        }  catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
        return value;
    }

    /**
     * Returns null when no sound has been stored for this event name, which makes
     * setNotificationSound fall back to the extras.
     */
    private String getSoundName(SharedPreferences prefs, String event) {
        String soundname = "";
        try {
            soundname = prefs.getString(event, null);
        }  catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
        return soundname;
    }

    /**
     * Returns true in three cases: the event's stored sound is "silent", the current time falls in
     * the daily quiet window, or the current time is before the snooze deadline. Any one of these
     * is enough.
     */
    private boolean checkSilenceMode(Context context, SharedPreferences prefs, String event) {
        int soundID = context.getResources().getIdentifier("chirp1", "raw",
                context.getPackageName());
        boolean silenceMode = false;

        // Empty, "null", "logout" and "registration" events skip the per-event "silent" check, so
        // they can be silenced only by quiet hours or snooze.
        if (event != null && !event.isEmpty() && !event.equals("null") && !event.equals("logout")&& !event.equals("registration")) {
            String chosenSound = prefs.getString(String.valueOf(event),"");
            if (chosenSound.equals("silent")){
                silenceMode = true;
            }else {
                soundID = context.getResources().getIdentifier(chosenSound, "raw",
                        context.getPackageName());
            }
        }

        long cTimestamp = System.currentTimeMillis();
        Calendar pcalendar = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdFormat = new SimpleDateFormat("HHmm");
        // The current time as an HHmm number, e.g. 14:05 becomes "1405" and then 1405, comparable
        // with the stored window ends.
        String strDate = sdFormat.format(pcalendar.getTime());

        Bundle data = new Bundle();
        try {
            data.putLong("time",prefs.getLong("snoozeNotification", 0));
            data.putInt("snoozeDailyStatus", prefs.getInt("snoozeDailyStatus",0));
            // Window ends are built the same way, hour*100 + minute, e.g. 22 and 30 give 2230.
            // Unset values default to 0.
            data.putInt("snoozeFrom", (prefs.getInt("silenceFromH",0) * 100) + prefs.getInt("silenceFromM",0));
            data.putInt("snoozeTo",  (prefs.getInt("silenceToH",0) * 100) + prefs.getInt("silenceToM",0));
            data.putInt("currentTime",  Integer.parseInt(strDate));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if(data.getInt("snoozeDailyStatus") != 0){
            // From < To means a window within one day. Range.contains includes both ends, so with
            // 0900–1700 both 1200 and 1700 are silenced.
            if (data.getInt("snoozeFrom") < data.getInt("snoozeTo")) {
                // android.util.Range exists only from API 21, so on older devices the daily window
                // never silences.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Range<Integer> range = new Range<Integer>(data.getInt("snoozeFrom"),data.getInt("snoozeTo"));
                    if (range.contains(data.getInt("currentTime"))){
                        silenceMode = true;
                    }
                }

            }else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Range<Integer> range = new Range<Integer>(data.getInt("snoozeTo"),data.getInt("snoozeFrom"));
                    if (!range.contains(data.getInt("currentTime"))){
                        silenceMode = true;
                    }
                }
            }
        }

        // "snoozeNotification" holds an epoch-millisecond deadline; until it passes, every
        // notification is silenced. The default of 0 never triggers.
        if (cTimestamp < data.getLong("time")) {
            silenceMode = true;
        }
        return silenceMode;
    }

    /**
     * Silent notifications vibrate only if "vibration" is 1 (default off). Audible ones vibrate
     * unless "vibrationOnActive" is not 1 (default on). The pattern alternates off and on
     * durations in milliseconds, and {0} means no vibration.
     */
    private void setVibration(Context context, boolean silenceMode, NotificationCompat.Builder mBuilder) {
        SharedPreferences prefs = getPref(context);
        if (silenceMode){
            int vibrateConfig = prefs.getInt("vibration", 0);
            if (vibrateConfig == 1) {
                mBuilder.setVibrate(new long[]{100, 100, 100, 100, 100});
            } else {
                mBuilder.setVibrate(new long[]{0});
            }

        } else {
            int vibrationOnActiveConfig = prefs.getInt("vibrationOnActive", 1);
            if (vibrationOnActiveConfig == 1) {
                mBuilder.setVibrate(new long[]{100, 100, 100, 100, 100});
            } else {
                mBuilder.setVibrate(new long[]{0});
            }
        }
    }

    public void setNotificationLargeIcon(Resources r, NotificationCompat.Builder mBuilder) {
        Bitmap icon = BitmapFactory.decodeResource(r, R.mipmap.icon);
        mBuilder.setLargeIcon(icon);

    }

    /**
     * The small icon is the R.raw field whose name equals the event, found by reflection; the
     * static field's value is read regardless of the argument passed to getInt. An empty event or
     * a missing field leaves the R.raw.message icon.
     */
    public void setNotificationSmallIcon(Bundle extras, NotificationCompat.Builder mBuilder) {
        int iconId = R.raw.message;

        JSONObject notificationPayload = getNotificationPayload(extras);
        String event = getStringFromPayload(notificationPayload, "event");

        if (!event.equals("")){
            try {
                Field field = R.raw.class.getField(event);
                int fieldId = field.getInt(event);
                iconId = fieldId;
            }  catch (Exception e) {
                Log.d(LOG_TAG, e.getMessage());
            }
        }

        mBuilder.setSmallIcon(iconId);
    }

    public void setNotificationLedColor(Bundle extras,
                                        NotificationCompat.Builder mBuilder) {

        // Same red LED for every notification, 3000 ms on and 3000 ms off; extras are not
        // consulted.
        mBuilder.setLights(0xFFFF0000, 3000, 3000);

    }

    public int getNotificationId(Bundle extras) {
        JSONObject notificationPayload = getNotificationPayload(extras);
        String event = getStringFromPayload(notificationPayload, "event");
        int notId = getNotId(event);

        return notId;
    }

    public void setNotificationStyle(Context context, Bundle extras,
                                     NotificationCompat.Builder mBuilder, int notId) {

        JSONObject notificationPayload = getNotificationPayload(extras);
        String event = getStringFromPayload(notificationPayload, "event");



        // Only "message" and "event" pushes get the merged inbox style and a delete intent. Other
        // events keep the builder's default style.
        if("message".equals(event) || "event".equals(event)){
            mBuilder.setStyle(notificationMergingHandler(getPref(context), event, extras, notificationPayload.toString())).setDeleteIntent(getDeleteIntent(context, notId));
        }
    }

    /**
     * The history is stored under "merged-<event>" as lines joined by "|;", newest first. The
     * previous "<event>-count" is read before the payload's "count" overwrites it. If the count
     * did not drop, the new message is put ahead of up to two stored lines; if it dropped, the
     * history restarts with this message. For example, stored "B|;C|;D", stored count 4 and new
     * count 5 show A, B and C, save "A|;B|;C", and add "(And 2 more)".
     */
    private InboxStyle notificationMergingHandler(SharedPreferences prefs, String event, Bundle extras, String stringPayload){
        String mEvent = "merged-" + event;
        String mEventCountName = event + "-count";
        int mEventCount = prefs.getInt(mEventCountName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        int count = 0;
        try {
            JSONObject notificationPayload = new JSONObject(stringPayload);
            count = notificationPayload.getInt("count");
            editor.putInt(mEventCountName, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String title = extras.getString("title");
        if (count > 1) {
            // With more than one pending item the Bundle title is replaced, e.g. count 3 for
            // "message" gives "3 new messages".
            title = count + " new " + event + "s";
        }
        String lastNotificationsString = prefs.getString(mEvent, null);
        String message = extras.getString("message");
        InboxStyle lastNotifications = new InboxStyle();
        lastNotifications.setBigContentTitle(title);
        lastNotifications.addLine(message);
        int messageCountInNotification = 1;
        if (lastNotificationsString != null) {
            if (mEventCount <= count) {
                // The -1 limit keeps empty trailing entries, so empty stored messages still count
                // as lines.
                String[] lastNotificationsArray = lastNotificationsString.split("\\|;", -1);
                StringBuilder lastNotificationsListToSave = new StringBuilder(message);
                int i = 0;
                while ((i < lastNotificationsArray.length) && (i!=MESSAGES_COUNT_IN_NOTIFICATION)) {
                    lastNotifications.addLine(lastNotificationsArray[i]);
                    lastNotificationsListToSave.append("|;"+lastNotificationsArray[i]);
                    messageCountInNotification++;
                    i++;
                }
                lastNotificationsString = lastNotificationsListToSave.toString();
            } else {
                editor.remove(mEvent);
                lastNotificationsString = message;

            }

        } else {
            lastNotificationsString = message;
        }

        // A missing or zero "count" (the catch above leaves 0) skips the "(And N more)" line.
        if (count!=0) {
            count = count - messageCountInNotification;
            if (count > 0) {
                lastNotifications.addLine("(And " + count + " more)");
            }
        }

        editor.putString(mEvent, lastNotificationsString);
        // commit writes synchronously, so the next push already sees this history and count.
        editor.commit();

        return lastNotifications;
    }

    /**
     * Using notId as the request code keeps separate PendingIntents for message and event
     * notifications. The receiver is registered again on each call and unregisters itself after
     * its first broadcast.
     */
    private PendingIntent getDeleteIntent(Context context, int notId) {
        Intent intent = new Intent(NOTIFICATION_DELETED_ACTION);
        intent.putExtra("notId", notId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notId, intent, 0);
        context.registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));
        return pendingIntent;
    }

    /**
     * Reverse of getNotId for the two merged kinds only. Any other id gives "".
     */
    private String checkNotification(int notId) {
        String event = "";
        switch (notId) {
            case MESSAGE:
                event = "message";
                break;
            case EVENT:
                event = "event";
                break;
        }
        return event;
    }

    /**
     * Fired when a merged notification is dismissed. It drops that event's "merged-" history so
     * the next push starts a fresh list. An id other than MESSAGE or EVENT removes the bare
     * "merged-" key.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int notId = intent.getIntExtra("notId", 0);
            String event = checkNotification(notId);

            String mEvent = "merged-" + event;

            getEditor(context).remove(mEvent).apply();
            context.unregisterReceiver(this);
        }
    };
    public void setNotificationMessage() {

    }

    public void setNotificationCount() {

    }

    /**
     * getStringFromPayload never returns null, so the string switch is safe here. "clear" and
     * unknown events fall to a random id, which also makes each such notification separate rather
     * than replacing the last one.
     */
    private int getNotId(String event){
        int id;
        switch (event) {
            case "message":
                id = MESSAGE;
                break;
            case "event":
                id = EVENT;
                break;
            case "energy":
                id = ENERGY;
                break;
            case "nerve":
                id = NERVE;
                break;
            case "drug":
                id = DRUG;
                break;
            case "booster":
                id = BOOSTER;
                break;
            case "education":
                id = EDUCATION;
                break;
            case "travel":
                id = TRAVEL;
                break;
            case "chain":
                id = CHAIN;
                break;
            case "registration":
                id = REGISTRATION;
                break;
            case "logout":
                id = LOGOUT;
                break;
            default :
                id = getRandomId();
        }
        return id;
    }

    private int getRandomId() {
        Random generator = new Random();
        // Range 0 to 999999, which can coincide with the fixed ids above.
        int idNotification = generator.nextInt(1000000);
        return idNotification;
    }

    private SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.edit();
    }

    private SharedPreferences getPref(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * "registration" rewrites the builder text and is still shown. "logout" sets a flag and is
     * hidden. "clear" removes an earlier notification and is hidden. Every other event is shown
     * unchanged.
     */
    public boolean checkShowNotification(Bundle extras, String appName, Context context, NotificationCompat.Builder mBuilder){
        boolean show = true;

        JSONObject notificationPayload = getNotificationPayload(extras);
        String event = getStringFromPayload(notificationPayload, "event");

        SharedPreferences.Editor editor = getPref(context).edit();

        if("registration".equals(event)){
            this.actionRegistration(notificationPayload, editor, mBuilder);
        } else if("logout".equals(event)){
            this.actionLogout(editor);
            show = false;
        } else if("clear".equals(event)){
            this.actionClear(notificationPayload, appName, context);
            show = false;
        }

        return show;
    }

    private void actionLogout(SharedPreferences.Editor editor) {
        editor.putBoolean("logout", true);
        editor.apply();
    }

    private void actionRegistration(JSONObject notificationPayloads, SharedPreferences.Editor editor, NotificationCompat.Builder mBuilder) {
        try {
            // A missing "data" field skips both preference writes, but the builder text below is
            // still replaced.
            editor.putString("rData", notificationPayloads.getString("data").toString());
            editor.putBoolean("registration", true);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mBuilder.setContentTitle("Registration complete");
        mBuilder.setContentText("Click on this notification for auto-login into the app");
    }

    private void actionClear(JSONObject notificationPayloads, String appName, Context context) {
        String clearEvent = "";
        try {
            clearEvent = notificationPayloads.getString("clearEvent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // cancel(tag, id) removes only a notification posted with the same tag (appName here) and
        // the fixed id of clearEvent. A missing clearEvent gives "" and therefore a random id.
        int notId = getNotId(clearEvent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(appName, notId);
        } else {
            Log.w(LOG_TAG, "createNotification():notificationManager is null");
        }
    }
}
