/*
 * Stores app and account settings as separate preference keys and rebuilds them into a
 * SettingsData on demand. One Editor, fetched in the constructor, serves every write, and each
 * method flushes its own puts with commit or apply. Login and start-up data both pass through
 * setUserSettingsFromLogin, which writes eight account fields in one batch. updateSettingsOnStart
 * first merges the server's JSON over the stored values. The remaining setters each write and
 * commit a single key, and zoom level and notification settings are read and written outside
 * SettingsData.
 */
package com.lanvaria.tornv2301860.db.shared.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvaria.tornv2301860.db.shared.data.SettingsData;
import com.lanvaria.tornv2301860.utils.SharedPrefManager;

import org.json.JSONObject;

/**
 * Singleton over the preferences file from SharedPrefManager. Each read builds a fresh
 * SettingsData, so a model never reflects writes made after it was created.
 */
public class SettingsRepository {
    private static final String TAG = "SettingsRepository";
    private static SettingsRepository mInstance;
    private final SharedPreferences sharedPreferences;
    /**
     * Editor buffers puts until commit or apply, so every method that puts here must also flush;
     * otherwise its change would be carried along by the next method's flush.
     */
    private final SharedPreferences.Editor editor;

    /**
     * These strings are the stored key names, and renaming one makes existing installs fall back
     * to its default. KEY_SHOW_HOME_BUTTON is stored as "s_show_home_button", so the string,
     * not the constant name, is what persists.
     */
    private static final String KEY_ID = "s_id";
    private static final String KEY_ONLINE = "s_online";
    private static final String KEY_LAST_MSG_ID = "s_last_msg_id";
    private static final String KEY_LAST_EVENT_ID = "s_last_event_id";
    private static final String KEY_NOTIFICATIONS = "s_notifications";
    private static final String KEY_VOTE_STATUS = "s_vote_status";
    private static final String KEY_VOTE_TIMESTAMP = "s_vote_timestamp";
    private static final String KEY_TORN_WIDGET_ENABLE = "s_torn_widget_enable";
    private static final String KEY_NOTIFICATION_CONFIGURATION_LIST = "s_notification_configuration_list";
    private static final String KEY_ORIENTATION = "s_orientation";
    private static final String KEY_VIBRATE_ON_ACTIVE = "s_vibrate_on_active";
    private static final String KEY_VIBRATE_ON_SILENT = "s_vibrate_on_silent";
    private static final String KEY_ACCESSIBILITY = "s_accessibility";
    private static final String KEY_CHECKED_INSTALL_REFERRER = "s_checked_install_referrer";
    private static final String KEY_INSTALL_REFERRER_DATA = "s_install_referrer_data";
    private static final String KEY_PULL_TO_REFRESH = "s_pull_to_refresh";
    private static final String KEY_SETTINGS_SWIPE = "s_settings_swipe";
    private static final String KEY_SHOW_HOME_BUTTON = "s_show_home_button";
    private static final String KEY_SHOW_ADMIN_BUTTON = "s_show_admin_button";
    private static final String KEY_ZOOM_LEVEL = "s_zoom_level";
    private static final String KEY_NOTIFICATION_SETTINGS = "s_notification_settings";

    public SettingsRepository(Context context) {
        sharedPreferences = SharedPrefManager.getPrefs(context);
        editor = SharedPrefManager.getEditor(context);
    }

    /**
     * Synchronized so that two threads cannot both build an instance. The context from the first
     * call is the one used, and contexts passed on later calls are ignored.
     */
    public static synchronized SettingsRepository getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SettingsRepository(context);
        }
        return mInstance;
    }

    /**
     * Reads every key again on each call, and an absent key yields the default given here.
     * Notifications, orientation, both vibrate flags, accessibility, settings swipe and home
     * button default to true. Online, widget, referrer check, pull to refresh and admin button
     * default to false. The configuration list defaults to null and the referrer data to "".
     * Arguments are positional, so swapping two keys of the same type would silently swap those
     * fields.
     */
    public SettingsData getSettings() {
        return new SettingsData(
                sharedPreferences.getInt(KEY_ID, 0),
                sharedPreferences.getInt(KEY_LAST_MSG_ID, 0),
                sharedPreferences.getInt(KEY_LAST_EVENT_ID, 0),
                sharedPreferences.getBoolean(KEY_NOTIFICATIONS, true),
                sharedPreferences.getBoolean(KEY_ONLINE, false),
                sharedPreferences.getInt(KEY_VOTE_STATUS, 0),
                sharedPreferences.getInt(KEY_VOTE_TIMESTAMP, 0),
                sharedPreferences.getBoolean(KEY_TORN_WIDGET_ENABLE, false),
                sharedPreferences.getString(KEY_NOTIFICATION_CONFIGURATION_LIST, null),
                sharedPreferences.getBoolean(KEY_ORIENTATION, true),
                sharedPreferences.getBoolean(KEY_VIBRATE_ON_ACTIVE, true),
                sharedPreferences.getBoolean(KEY_VIBRATE_ON_SILENT, true),
                sharedPreferences.getBoolean(KEY_ACCESSIBILITY, true),
                sharedPreferences.getBoolean(KEY_CHECKED_INSTALL_REFERRER, false),
                sharedPreferences.getString(KEY_INSTALL_REFERRER_DATA, ""),
                sharedPreferences.getBoolean(KEY_PULL_TO_REFRESH, false),
                sharedPreferences.getBoolean(KEY_SETTINGS_SWIPE, true),
                sharedPreferences.getBoolean(KEY_SHOW_HOME_BUTTON, true),
                sharedPreferences.getBoolean(KEY_SHOW_ADMIN_BUTTON, false)
        );
    }

    /**
     * Writes the eight account fields as one change with apply, which updates the in-memory values
     * at once and saves to disk in the background. The widget, display, referrer and button keys
     * are not touched, so they keep their stored values.
     */
    public void setUserSettingsFromLogin(SettingsData userSettings) {
        editor.putInt(KEY_ID, userSettings.getId());
        editor.putInt(KEY_LAST_MSG_ID, userSettings.getLastMsgId());
        editor.putInt(KEY_LAST_EVENT_ID, userSettings.getLastEventId());
        editor.putBoolean(KEY_NOTIFICATIONS, userSettings.getNotification());
        // Stored negated: passing a model with online true and reading it back through getSettings
        // gives false. updateSettingsOnStart pre-inverts its fallback to match.
        editor.putBoolean(KEY_ONLINE, !userSettings.getOnline());
        editor.putInt(KEY_VOTE_STATUS, userSettings.getVoteStatus());
        editor.putInt(KEY_VOTE_TIMESTAMP, userSettings.getVoteTimestamp());
        // Android treats putString with null as a remove, so a null list clears the key and
        // getSettings returns its null default.
        editor.putString(KEY_NOTIFICATION_CONFIGURATION_LIST, userSettings.getNotificationConfigurationList());
        editor.apply();
    }

    /**
     * Every single-key setter uses commit, which writes to disk synchronously on the calling
     * thread; the boolean result is ignored.
     */
    public void setId(int id) {
        editor.putInt(KEY_ID, id);
        editor.commit();
    }

    public void setNotification(boolean notification) {
        editor.putBoolean(KEY_NOTIFICATIONS, notification);
        editor.commit();
    }

    public void setOnline(boolean online) {
        // Written as given, without the negation that setUserSettingsFromLogin applies to the same
        // key.
        editor.putBoolean(KEY_ONLINE, online);
        editor.commit();
    }

    public void setVoteStatus(int setVoteStatus) {
        editor.putInt(KEY_VOTE_STATUS, setVoteStatus);
        editor.commit();
    }

    public void setVoteTimestamp(int setVoteTimestamp) {
        editor.putInt(KEY_VOTE_TIMESTAMP, setVoteTimestamp);
        editor.commit();
    }

    public void setTornWidgetEnable(boolean tornWidgetEnable) {
        // putBoolean returns the same editor, so chaining commit behaves like the two-statement
        // form above.
        editor.putBoolean(KEY_TORN_WIDGET_ENABLE, tornWidgetEnable).commit();
    }

    public void setNotificationConfigurationList(String notificationConfigurationList) {
        editor.putString(KEY_NOTIFICATION_CONFIGURATION_LIST, notificationConfigurationList).commit();
    }

    public void setOrientation(boolean orientation) {
        editor.putBoolean(KEY_ORIENTATION, orientation).commit();
    }

    public void setVibrateOnActive(boolean vibrateOnActive) {
        editor.putBoolean(KEY_VIBRATE_ON_ACTIVE, vibrateOnActive).commit();
    }

    public void setVibrateOnSilent(boolean vibrateOnSilent) {
        editor.putBoolean(KEY_VIBRATE_ON_SILENT, vibrateOnSilent).commit();
    }

    public void setAccessibility(boolean accessibility) {
        editor.putBoolean(KEY_ACCESSIBILITY, accessibility).commit();
    }

    public void setCheckedInstallReferrer(boolean checkedInstallReferrer) {
        editor.putBoolean(KEY_CHECKED_INSTALL_REFERRER, checkedInstallReferrer).commit();
    }

    public void setInstallReferrerData(String installReferrerData) {
        editor.putString(KEY_INSTALL_REFERRER_DATA, installReferrerData).commit();
    }

    public void setPullToRefresh(boolean pullToRefresh) {
        editor.putBoolean(KEY_PULL_TO_REFRESH, pullToRefresh).commit();
    }

    public void setSettingsSwipe(boolean settingsSwipe) {
        editor.putBoolean(KEY_SETTINGS_SWIPE, settingsSwipe).commit();
    }

    public void setShowHomeButton(boolean showHomeButton) {
        editor.putBoolean(KEY_SHOW_HOME_BUTTON, showHomeButton).commit();
    }

    public void setShowAdminButton(boolean showAdminButton) {
        editor.putBoolean(KEY_SHOW_ADMIN_BUTTON, showAdminButton).commit();
    }

    /**
     * Takes the settings the server sends with the start-up answer ("settings" object); fields it
     * leaves out keep their stored values. The server's "online" is the switch inverted, as the
     * login stores it, so a left-out "online" is handed on inverted too.
     */
    public void updateSettingsOnStart(JSONObject data) {
        // optJSONObject returns null when "settings" is missing or is not an object, and then
        // nothing is changed.
        JSONObject settings = data.optJSONObject("settings");
        if (settings == null) return;
        // Snapshot of the current values, supplying the fallback for each field the server leaves
        // out.
        SettingsData stored = getSettings();
        // Flags arrive as ints, and only 1 counts as true, so 0 or 2 both give false. If online is
        // stored as true, its fallback is 0, which gives false, and the login writer stores
        // !false, keeping true. A sent 1 is stored as false. The notification configuration list
        // always comes from storage, so the server cannot change it here.
        setUserSettingsFromLogin(new SettingsData(
                settings.optInt("id", stored.getId()),
                settings.optInt("last_msg_id", stored.getLastMsgId()),
                settings.optInt("last_event_id", stored.getLastEventId()),
                settings.optInt("notifications", stored.getNotification() ? 1 : 0) == 1,
                settings.optInt("online", stored.getOnline() ? 0 : 1) == 1,
                settings.optInt("vote_status", stored.getVoteStatus()),
                settings.optInt("vote_timestamp", stored.getVoteTimestamp()),
                stored.getNotificationConfigurationList()));
    }

    /**
     * Percent of the normal page size, 100 when unset.
     */
    public float getZoomLevel() {
        return sharedPreferences.getFloat(KEY_ZOOM_LEVEL, 100f);
    }

    public void setZoomLevel(float zoomLevel) {
        // Stores any float as given, with no clamping or range check.
        editor.putFloat(KEY_ZOOM_LEVEL, zoomLevel).commit();
    }

    /**
     * JSON list of the per-type notification choices (config and sound), null until first saved.
     */
    public String getNotificationSettings() {
        return sharedPreferences.getString(KEY_NOTIFICATION_SETTINGS, null);
    }

    public void setNotificationSettings(String notificationSettings) {
        // Kept as an opaque string with no parsing here; null removes the key, so
        // getNotificationSettings returns null again.
        editor.putString(KEY_NOTIFICATION_SETTINGS, notificationSettings).commit();
    }

}
