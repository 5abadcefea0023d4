/*
 * Stores six activity flags in shared preferences and returns them either as one snapshot or one
 * key at a time. getInstance hands out a lazily built shared repository, though the public
 * constructor also allows separate instances. Each setter writes its key and commits at once with
 * the synchronous commit, blocking the calling thread until the write finishes. Any key never
 * written reads as false. A fresh install therefore reports every flag unset, including
 * all_events_sent.
 */
package com.lanvaria.tornv2301860.db.shared.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvaria.tornv2301860.models.ActivityEventsModel;
import com.lanvaria.tornv2301860.utils.SharedPrefManager;

public class ActivityEventsRepository {

    private final static String TAG = ActivityEventsRepository.class.getSimpleName();
    private static ActivityEventsRepository mInstance;
    /**
     * Preferences and editor come from SharedPrefManager. Every setter reuses this one editor, so
     * a commit also flushes any other uncommitted change pending on it.
     */
    private final SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor editor;

    /**
     * Keys share the "a_" prefix, which keeps them apart from the "b_" and "sr_" keys of the other
     * repositories in the same preferences.
     */
    private static final String KEY_ACTIVE_15M_IN_4H = "a_active_15m_in_4h";
    private static final String KEY_ACTIVE_30M_IN_24H = "a_active_30m_in_24h";
    private static final String KEY_ACTIVE_1H_IN_3D = "a_active_1h_in_3d";
    private static final String KEY_ACTIVE_2H_IN_5D = "a_active_2h_in_5d";
    private static final String KEY_ACTIVE_4H_IN_7D = "a_active_4h_in_7d";
    private static final String KEY_ALL_EVENTS_SENT = "a_all_events_sent";


    public ActivityEventsRepository(Context context) {
        this.sharedPreferences = SharedPrefManager.getPrefs(context);
        this.editor = SharedPrefManager.getEditor(context);

    }

    /**
     * Synchronized so two threads cannot both see null and build two instances. The context from
     * the first call is kept, and contexts passed later are ignored.
     */
    public static synchronized ActivityEventsRepository getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ActivityEventsRepository(context);
        }

        return mInstance;
    }

    // Accessors
    public ActivityEventsModel getSentActivityEvents(){
        // Reads the six keys in the constructor's parameter order: 15m/4h, 30m/24h, 1h/3d, 2h/5d,
        // 4h/7d, then all-events. A missing key yields false, so an empty store gives a model with
        // all six false.
        return new ActivityEventsModel(
                sharedPreferences.getBoolean(KEY_ACTIVE_15M_IN_4H, false),
                sharedPreferences.getBoolean(KEY_ACTIVE_30M_IN_24H, false),
                sharedPreferences.getBoolean(KEY_ACTIVE_1H_IN_3D, false),
                sharedPreferences.getBoolean(KEY_ACTIVE_2H_IN_5D, false),
                sharedPreferences.getBoolean(KEY_ACTIVE_4H_IN_7D, false),
                sharedPreferences.getBoolean(KEY_ALL_EVENTS_SENT, false));
    }


    // Mutators
    public void setActive15mIn4h(boolean active_15m_in_4h) {
        editor.putBoolean(KEY_ACTIVE_15M_IN_4H, active_15m_in_4h);
        // commit returns whether the write succeeded, but the result is dropped here, so a failed
        // write goes unnoticed by the caller.
        editor.commit();
    }

    public void setActive30mIn24h(boolean active_30m_in_24h) {
        editor.putBoolean(KEY_ACTIVE_30M_IN_24H, active_30m_in_24h);
        editor.commit();
    }

    public void setActive1hIn3d(boolean active_1h_in_3d) {
        editor.putBoolean(KEY_ACTIVE_1H_IN_3D, active_1h_in_3d);
        editor.commit();
    }

    public void setActive2hIn5d(boolean active_2h_in_5d) {
        editor.putBoolean(KEY_ACTIVE_2H_IN_5D, active_2h_in_5d);
        editor.commit();
    }

    public void setActive4hIn7d(boolean active_4h_in_7d) {
        editor.putBoolean(KEY_ACTIVE_4H_IN_7D, active_4h_in_7d);
        editor.commit();
    }

    public void setAllEventsSent(boolean all_events_sent) {
        editor.putBoolean(KEY_ALL_EVENTS_SENT, all_events_sent);
        editor.commit();
    }

    // The same flags one at a time, as TimeUsageService reads and writes them.
    public boolean getActive_15m_in_4h() { return sharedPreferences.getBoolean(KEY_ACTIVE_15M_IN_4H, false); }

    /**
     * Delegates to the camel-case setter, so both naming styles write the same key and commit the
     * same way.
     */
    public void setActive_15m_in_4h(boolean value) { setActive15mIn4h(value); }

    public boolean getActive_30m_in_24h() { return sharedPreferences.getBoolean(KEY_ACTIVE_30M_IN_24H, false); }

    public void setActive_30m_in_24h(boolean value) { setActive30mIn24h(value); }

    public boolean getActive_1h_in_3d() { return sharedPreferences.getBoolean(KEY_ACTIVE_1H_IN_3D, false); }

    public void setActive_1h_in_3d(boolean value) { setActive1hIn3d(value); }

    public boolean getActive_2h_in_5d() { return sharedPreferences.getBoolean(KEY_ACTIVE_2H_IN_5D, false); }

    public void setActive_2h_in_5d(boolean value) { setActive2hIn5d(value); }

    public boolean getActive_4h_in_7d() { return sharedPreferences.getBoolean(KEY_ACTIVE_4H_IN_7D, false); }

    public void setActive_4h_in_7d(boolean value) { setActive4hIn7d(value); }

    /**
     * No underscore-style setter exists for this flag. Callers write it through setAllEventsSent,
     * which uses the same key.
     */
    public boolean getAllEventsSent() { return sharedPreferences.getBoolean(KEY_ALL_EVENTS_SENT, false); }

}
