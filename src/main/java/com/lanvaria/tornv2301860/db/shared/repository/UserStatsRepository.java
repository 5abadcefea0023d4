/*
 * Saves a UserStatsData snapshot as nine int preference keys in a single batch. The class only
 * writes these keys and offers no getter.
 */
package com.lanvaria.tornv2301860.db.shared.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvaria.tornv2301860.db.shared.data.UserStatsData;
import com.lanvaria.tornv2301860.utils.SharedPrefManager;

public class UserStatsRepository {
    private static final String TAG = "UserStatsRepository";
    private static UserStatsRepository mInstance;
    /**
     * The context from the first getInstance call, kept for the life of the singleton and used to
     * fetch an editor on each write.
     */
    private final Context mCtx;

    private static final String KEY_ENERGY = "us_energy";
    private static final String KEY_MAX_ENERGY = "us_max_energy";
    private static final String KEY_NERVE = "us_nerve";
    private static final String KEY_MAX_NERVE = "us_max_nerve";
    private static final String KEY_EDUCATION_STAMP = "us_education_stamp";
    /**
     * Four of these keys lack the us_ prefix, so they would collide with any same-named key in the
     * same preferences file.
     */
    private static final String KEY_SERVER_TIMESTAMP = "server_timestamp";
    private static final String KEY_TRAVEL_STAMP = "travel_stamp";
    private static final String KEY_DRUG_TIME = "drug_time";
    private static final String KEY_BOOSTER = "booster";

    public UserStatsRepository(Context context) {
        mCtx = context;
    }

    public static synchronized UserStatsRepository getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserStatsRepository(context);
        }
        return mInstance;
    }

    /**
     * Fetches an editor for this call, puts all nine values, then applies them as one in-memory
     * change, with the disk write done in the background.
     */
    public void setUserSettingsFromLogin(UserStatsData userStatsModel) {
        SharedPreferences.Editor editor = SharedPrefManager.getEditor(mCtx);

        editor.putInt(KEY_ENERGY, userStatsModel.getEnergy());
        editor.putInt(KEY_NERVE, userStatsModel.getNerve());
        editor.putInt(KEY_MAX_ENERGY, userStatsModel.getMaxEnergy());
        editor.putInt(KEY_MAX_NERVE, userStatsModel.getMaxNerve());
        editor.putInt(KEY_EDUCATION_STAMP, userStatsModel.getEducationStamp());
        editor.putInt(KEY_TRAVEL_STAMP, userStatsModel.getTravelStamp());
        editor.putInt(KEY_DRUG_TIME, userStatsModel.getDrugTime());
        editor.putInt(KEY_BOOSTER, userStatsModel.getBooster());
        editor.putInt(KEY_SERVER_TIMESTAMP, userStatsModel.getServerTimestamp());
        editor.apply();
    }
}
