/*
 * Carries the stored launch, voting and one-time flag values as one object. The constructor copies
 * its arguments into final fields and the getters return them unchanged, so changing a value means
 * building a new SystemData. Nothing is checked or converted on the way.
 */
package com.lanvaria.tornv2301860.db.shared.data;

/**
 * Immutable snapshot of launch and voting state and of the one-time flags. Timestamps are long,
 * while counts, chosen values and the version code are int.
 */
public class SystemData {

    /**
     * The unit of the long timestamps is not fixed here, and the class stores whatever the caller
     * passes.
     */
    private final long app_first_launch_timestamp;
    private final int app_launch_count;
    private final int first_chosen_value;
    private final long first_chosen_timestamp;
    private final int second_chosen_value;
    private final long second_chosen_timestamp;
    private final boolean is_canceled_voting;
    private final int app_version_code;
    /**
     * Boxed, unlike the other timestamps, so it can be null. Unboxing a null into a long throws
     * NullPointerException, so check before assigning it to a primitive.
     */
    private final Long app_last_cleared_cache_time;
    private final boolean samsung_info_first_lunch;
    private final boolean samsung_info_disabled;
    private final boolean updated_notification_channels;


    /**
     * Takes twelve positional arguments in field order. An int passed where a long is expected
     * widens silently, so swapping app_launch_count and app_first_launch_timestamp compiles, and
     * the three trailing booleans can also be swapped unnoticed.
     */
    public SystemData(long app_first_launch_timestamp,
                      int app_launch_count,
                      int first_chosen_value,
                      long first_chosen_timestamp,
                      int second_chosen_value,
                      long second_chosen_timestamp,
                      boolean is_canceled_voting,
                      int app_version_code,
                      Long app_last_cleared_cache_time,
                      boolean samsung_info_first_lunch,
                      boolean samsung_info_disabled,
                      boolean updated_notification_channels) {

        this.app_first_launch_timestamp = app_first_launch_timestamp;
        this.app_launch_count = app_launch_count;
        this.first_chosen_value = first_chosen_value;
        this.first_chosen_timestamp = first_chosen_timestamp;
        this.second_chosen_value = second_chosen_value;
        this.second_chosen_timestamp = second_chosen_timestamp;
        this.is_canceled_voting = is_canceled_voting;
        this.app_version_code = app_version_code;
        // A primitive long argument is boxed here, and only a null reference leaves the field
        // null.
        this.app_last_cleared_cache_time = app_last_cleared_cache_time;
        this.samsung_info_first_lunch = samsung_info_first_lunch;
        this.samsung_info_disabled = samsung_info_disabled;
        this.updated_notification_channels = updated_notification_channels;

    }

    public long getAppFirstLaunchTimestamp() {
        return app_first_launch_timestamp;
    }

    public int getAppLaunchCount() {
        return app_launch_count;
    }

    public int getFirstChosenValue() {
        return first_chosen_value;
    }

    /**
     * Pairs with getFirstChosenValue.
     */
    public long getFirstChosenTimestamp() { return first_chosen_timestamp; }

    public int getSecondChosenValue() {
        return second_chosen_value;
    }

    /**
     * Returns second_chosen_timestamp despite the "Voted" name, and pairs with
     * getSecondChosenValue.
     */
    public long getSecondVotedTimestamp() { return second_chosen_timestamp; }

    public boolean getIsCanceledVoting() { return is_canceled_voting; }

    public int getAppVersionCode() { return app_version_code; }

    /**
     * Returns the stored reference itself, which may be null.
     */
    public Long getAppLastClearedCacheTime() { return app_last_cleared_cache_time; }

    public boolean getSamsungInfoFirstLunch() { return samsung_info_first_lunch; }

    public boolean getSamsungInfoDisabled() { return samsung_info_disabled; }

    /**
     * All three trailing flags come straight from the constructor and cannot change afterwards.
     */
    public boolean getUpdatedNotificationChannels() { return updated_notification_channels; }

}
