/*
 * Holds one mutable settings record that callers build, read through getters and partly update in
 * place. Both constructors set the same eight core fields. Only those eight have setters, so an
 * instance built with the long constructor keeps its other flags and install_referrer_data exactly
 * as passed. An instance built with the short constructor reports Java defaults for them: false
 * for each flag and null for install_referrer_data.
 */
package com.lanvaria.tornv2301860.db.shared.data;

/**
 * Settings snapshot with two construction paths. The first eight fields are set by both
 * constructors, and the login sets them again from the server's answer. The remaining flags and
 * install_referrer_data are set only by the long constructor.
 */
public class SettingsData {

    /**
     * Fields from here down to notification_configuration_list are the only ones with setters.
     * They can be overwritten after construction, while every field below keeps its constructor
     * value.
     */
    private int id;
    private int last_msg_id;
    private int last_event_id;
    private boolean notification;
    private boolean online;
    private int vote_status;
    private int vote_timestamp;
    private String notification_configuration_list;

    /**
     * These flags are final in practice but not declared so: nothing in the class assigns them
     * after the long constructor. Under the short constructor they stay false and
     * install_referrer_data stays null, so code reading them cannot tell "off" from "never
     * loaded".
     */
    private boolean torn_widget_enable;
    private boolean orientation;
    private boolean vibrate_on_active;
    private boolean vibrate_on_silent;
    private boolean accessibility;
    private boolean checked_install_referrer;
    private String install_referrer_data;
    private boolean pull_to_refresh;
    private boolean settings_swipe;
    private boolean show_home_button;
    private boolean show_admin_button;

    /**
     * Leaves the eleven remaining fields at their defaults. Use the long constructor whenever
     * those flags must carry real values.
     */
    public SettingsData(int id,
                        int last_msg_id,
                        int last_event_id,
                        boolean notification,
                        boolean online,
                        int vote_status,
                        int vote_timestamp,
                        String notification_configuration_list) {

        this.id = id;
        this.last_msg_id = last_msg_id;
        this.last_event_id = last_event_id;
        this.notification = notification;
        this.online = online;
        this.vote_status = vote_status;
        this.vote_timestamp = vote_timestamp;
        this.notification_configuration_list = notification_configuration_list;
    }


    /**
     * Parameter order differs from field order: torn_widget_enable comes eighth, ahead of
     * notification_configuration_list. Putting the String in a boolean slot fails to compile.
     * Swapping two neighbouring booleans, such as vibrate_on_active and vibrate_on_silent,
     * compiles and silently stores each value in the other's field.
     */
    public SettingsData(int id,
                        int last_msg_id,
                        int last_event_id,
                        boolean notification,
                        boolean online,
                        int vote_status,
                        int vote_timestamp,
                        boolean torn_widget_enable,
                        String notification_configuration_list,
                        boolean orientation,
                        boolean vibrate_on_active,
                        boolean vibrate_on_silent,
                        boolean accessibility,
                        boolean checked_install_referrer,
                        String install_referrer_data,
                        boolean pull_to_refresh,
                        boolean settings_swipe,
                        boolean show_home_button,
                        boolean show_admin_button) {

        this.id = id;
        this.last_msg_id = last_msg_id;
        this.last_event_id = last_event_id;
        this.notification = notification;
        this.online = online;
        this.vote_status = vote_status;
        this.vote_timestamp = vote_timestamp;

        // Assigned here rather than after vote_timestamp in field order, to mirror the parameter
        // list above.
        this.torn_widget_enable = torn_widget_enable;

        this.notification_configuration_list = notification_configuration_list;

        this.orientation = orientation;
        this.vibrate_on_active = vibrate_on_active;
        this.vibrate_on_silent = vibrate_on_silent;
        this.accessibility = accessibility;
        this.checked_install_referrer = checked_install_referrer;
        // Stored as given, and may be null. The getter returns the same reference.
        this.install_referrer_data = install_referrer_data;
        this.pull_to_refresh = pull_to_refresh;
        this.settings_swipe = settings_swipe;
        this.show_home_button = show_home_button;
        this.show_admin_button = show_admin_button;

    }

    public int getId() {
        return id;
    }

    public int getLastMsgId() {
        return last_msg_id;
    }

    public int getLastEventId() {
        return last_event_id;
    }

    /**
     * Boolean getters here use the get prefix rather than is, so bean-style tools that expect
     * isNotification will not find them.
     */
    public boolean getNotification() {
        return notification;
    }

    public boolean getOnline() {
        return online;
    }

    public int getVoteStatus() {
        return vote_status;
    }

    public int getVoteTimestamp() {
        return vote_timestamp;
    }

    public boolean getTornWidgetEnable() {
        return torn_widget_enable;
    }

    /**
     * Returns whatever String was last passed to a constructor or setter, including null. No
     * parsing or validation happens in this class.
     */
    public String getNotificationConfigurationList(){
        return notification_configuration_list;
    }

    public boolean getOrientation() {
        return orientation;
    }

    public boolean getVibrateOnActive() {
        return vibrate_on_active;
    }

    public boolean getVibrateOnSilent() {
        return vibrate_on_silent;
    }

    public boolean getAccessibility() {
        return accessibility;
    }

    public boolean getCheckedInstallReferrer() {
        return checked_install_referrer;
    }

    public String getInstallReferrerData() {
        return install_referrer_data;
    }

    public boolean getPullToRefresh() {
        return pull_to_refresh;
    }

    public boolean getSettingsSwipe() {
        return settings_swipe;
    }

    public boolean getShowHomeButton() {
        return show_home_button;
    }

    public boolean getShowAdminButton() {
        return show_admin_button;
    }

    /**
     * The setters below cover only the eight core fields, which lets a later update refresh them
     * without touching the display and device flags.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setLastMsgId(int last_msg_id) {
        this.last_msg_id = last_msg_id;
    }

    public void setLastEventId(int last_event_id) {
        this.last_event_id = last_event_id;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setVoteStatus(int vote_status) {
        this.vote_status = vote_status;
    }

    public void setVoteTimestamp(int vote_timestamp) {
        this.vote_timestamp = vote_timestamp;
    }

    public void setNotificationConfigurationList(String notification_configuration_list) {
        this.notification_configuration_list = notification_configuration_list;
    }
}
