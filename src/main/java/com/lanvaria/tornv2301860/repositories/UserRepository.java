/*
 * Keeps the signed-in account's identity and credentials as u_ preference keys and rebuilds them
 * into a UserModel. Login writes the account fields in one batch and derives the stoken from the
 * hash. The token, app version and token time have their own setters. Logout clears the
 * preferences but puts the token back.
 */
package com.lanvaria.tornv2301860.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvaria.tornv2301860.models.UserModel;
import com.lanvaria.tornv2301860.utils.SharedPrefManager;
import com.lanvaria.tornv2301860.utils.Utils;

public class UserRepository {
    private static final String TAG = "UserRepository";
    private static UserRepository mInstance;
    private final SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor editor;

    private static final String KEY_ID = "u_id";
    private static final String KEY_USERNAME = "u_username";
    private static final String KEY_EMAIL = "u_email";
    private static final String KEY_API = "u_api";
    private static final String KEY_HASH = "u_hash";
    private static final String KEY_TOKEN = "u_token";
    private static final String KEY_APP_VERSION = "u_app_version";
    private static final String KEY_STOKEN = "u_stoken";
    private static final String KEY_TOKEN_GENERATION_TIMESTAMP = "u_token_generation_timestamp";

    private UserRepository(Context context) {
        editor = SharedPrefManager.getEditor(context);
        sharedPreferences = SharedPrefManager.getPrefs(context);
    }

    public static synchronized UserRepository getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserRepository(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Leaves the token, app version and token time untouched, so they keep their earlier values.
     * The stoken is computed from the hash before it is stored.
     */
    public void userLogin(UserModel user) {
        editor.putInt(KEY_ID, user.getId());
        editor.putString(KEY_USERNAME, user.getUsername());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putString(KEY_API, user.getApi());
        editor.putString(KEY_HASH, user.getHash());
        editor.putString(KEY_STOKEN, Utils.generateSToken(user.getHash()));
        editor.apply();
    }

    public boolean isLoggedIn() {
        // -1 marks being logged out, so a stored id of -1 would read as logged out while an id of
        // 0 counts as logged in.
        return sharedPreferences.getInt(KEY_ID, -1) != -1;
    }

    /**
     * Missing strings come back as null and the token time as -1.
     */
    public UserModel getUser() {
        return new UserModel(
                sharedPreferences.getInt(KEY_ID, -1),
                sharedPreferences.getString(KEY_USERNAME, null),
                sharedPreferences.getString(KEY_EMAIL, null),
                sharedPreferences.getString(KEY_API, null),
                sharedPreferences.getString(KEY_HASH, null),
                sharedPreferences.getString(KEY_TOKEN, null),
                sharedPreferences.getString(KEY_STOKEN, null),
                sharedPreferences.getString(KEY_APP_VERSION, null),
                sharedPreferences.getLong(KEY_TOKEN_GENERATION_TIMESTAMP, -1)
        );
    }

    public void logout() {
        // Read before the clear, defaulting to "", so after logout the token key holds "" rather
        // than being absent when none was stored.
        String firebaseToken = sharedPreferences.getString(KEY_TOKEN, "");
        // Clear removes every key in the preferences file this editor writes to, not only the u_
        // keys.
        editor.clear();
        editor.apply();
        // Runs after the apply, so this put lands after the clear and the token survives logout.
        setToken(firebaseToken);
    }

    public void setToken(String setToken) {
        editor.putString(KEY_TOKEN, setToken);
        editor.commit();
    }

    public void setApiKey(String apiKey) {
        editor.putString(KEY_API, apiKey);
        editor.commit();
    }

    public void setAppVersion(String appVersion) {
        editor.putString(KEY_APP_VERSION, appVersion);
        editor.commit();
    }

    public void setTokenGenerationTimestamp() {
        // Takes the current time from Utils.getTimestamp rather than a value passed in.
        editor.putLong(KEY_TOKEN_GENERATION_TIMESTAMP, Utils.getTimestamp());
        editor.commit();
    }

}
