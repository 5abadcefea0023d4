/*
 * Keeps app launch and version bookkeeping, two chosen values with their timestamps, and a
 * canceled-voting flag as preference keys. getSystemData reads every key into a SystemModel, and
 * each setter commits one key synchronously. clearSystemData resets the launch and choice keys in
 * a single commit. The single instance is built from the application context.
 */
package com.lanvaria.tornv2301860.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvaria.tornv2301860.models.SystemModel;
import com.lanvaria.tornv2301860.utils.SharedPrefManager;

public class SystemRepository {
    private static final String TAG = "SystemRepository";
    private static SystemRepository mInstance;
    /**
     * Shared by all setters; each commits right after its put, so no puts remain pending between
     * calls.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    private static final String KEY_APP_FIRST_LAUNCH_TIMESTAMP = "s_app_first_launch_timestamp";
    private static final String KEY_APP_LAUNCH_COUNT = "s_app_launch_count";
    private static final String KEY_FIRST_CHOSEN_VALUE = "s_first_chosen_value";
    private static final String KEY_FIRST_CHOSEN_TIMESTAMP = "s_first_chosen_timestamp";
    private static final String KEY_SECOND_CHOSEN_VALUE = "s_second_chosen_value";
    private static final String KEY_SECOND_CHOSEN_TIMESTAMP = "s_second_chosen_timestamp";
    private static final String KEY_IS_CANCELED_VOTING = "s_is_canceled_voting";
    private static final String KEY_APP_VERSION_CODE = "s_app_version_code";
    private static final String KEY_APP_LAST_CLEARED_CACHE_TIME = "s_app_last_cleared_cache_time";

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private SystemRepository(Context c) {
        editor = SharedPrefManager.getEditor(c);
        sharedPreferences = SharedPrefManager.getPrefs(c);
    }

    public static synchronized SystemRepository getInstance(Context c) {
        if (mInstance == null) {
            // Built from the application context; the context passed on later calls is not used.
            mInstance = new SystemRepository(c.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Absent keys read as 0 or false, so a first-launch timestamp of 0 means the value is unset or
     * was cleared. Each getter's type must match the type the key was put with, because Android
     * throws ClassCastException on a mismatch, such as getInt on a key stored with putLong.
     */
    public SystemModel getSystemData() {
        return new SystemModel(
                sharedPreferences.getLong(KEY_APP_FIRST_LAUNCH_TIMESTAMP, 0),
                sharedPreferences.getInt(KEY_APP_LAUNCH_COUNT, 0),
                sharedPreferences.getInt(KEY_FIRST_CHOSEN_VALUE, 0),
                sharedPreferences.getLong(KEY_FIRST_CHOSEN_TIMESTAMP, 0),
                sharedPreferences.getInt(KEY_SECOND_CHOSEN_VALUE, 0),
                sharedPreferences.getLong(KEY_SECOND_CHOSEN_TIMESTAMP, 0),
                sharedPreferences.getBoolean(KEY_IS_CANCELED_VOTING, false),
                sharedPreferences.getInt(KEY_APP_VERSION_CODE, 0),
                sharedPreferences.getLong(KEY_APP_LAST_CLEARED_CACHE_TIME, 0)
        );
    }

    public void setAppFirstLaunchTimestamp(long appFirstLaunchTimestamp) {
        editor.putLong(KEY_APP_FIRST_LAUNCH_TIMESTAMP, appFirstLaunchTimestamp);
        editor.commit();
    }

    public void setAppLaunchCount(int appLaunchCount) {
        editor.putInt(KEY_APP_LAUNCH_COUNT, appLaunchCount);
        editor.commit();
    }

    public void setFirstChosenValue(int firstChosenValue) {
        editor.putInt(KEY_FIRST_CHOSEN_VALUE, firstChosenValue);
        editor.commit();
    }

    public void setFirstChosenTimestamp(long firstChosenTimestamp) {
        editor.putLong(KEY_FIRST_CHOSEN_TIMESTAMP, firstChosenTimestamp);
        editor.commit();
    }

    public void setSecondChosenValue(int secondChosenValue) {
        editor.putInt(KEY_SECOND_CHOSEN_VALUE, secondChosenValue);
        editor.commit();
    }

    public void setSecondChosenTimestamp(long secondChosenTimestamp) {
        editor.putLong(KEY_SECOND_CHOSEN_TIMESTAMP, secondChosenTimestamp);
        editor.commit();
    }

    public void setIsCanceledVoting(boolean isCanceledVoting) {
        editor.putBoolean(KEY_IS_CANCELED_VOTING, isCanceledVoting);
        editor.commit();
    }

    public void setAppVersionCode(int appVersionCode) {
        editor.putInt(KEY_APP_VERSION_CODE, appVersionCode);
        editor.commit();
    }


    /**
     * The boxed Long is unboxed for putLong, so passing null throws NullPointerException.
     */
    public void setAppLastClearedCacheTime(Long appLastClearedCacheTime) {
        editor.putLong(KEY_APP_LAST_CLEARED_CACHE_TIME, appLastClearedCacheTime);
        editor.commit();
    }

    /**
     * Removes seven keys in one commit and keeps the app version code and last cache-clear time.
     * Afterwards getSystemData returns 0 or false for the others but still returns the stored
     * version and cache time.
     */
    public void clearSystemData() {
        editor.remove(KEY_APP_FIRST_LAUNCH_TIMESTAMP);
        editor.remove(KEY_APP_LAUNCH_COUNT);
        editor.remove(KEY_FIRST_CHOSEN_VALUE);
        editor.remove(KEY_FIRST_CHOSEN_TIMESTAMP);
        editor.remove(KEY_SECOND_CHOSEN_VALUE);
        editor.remove(KEY_SECOND_CHOSEN_TIMESTAMP);
        editor.remove(KEY_IS_CANCELED_VOTING);
        editor.commit();
    }

}
