package com.lanvaria.tornv2301860.db.shared.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvaria.tornv2301860.models.ServerModel;

import app.core.TornUrls;

/**
 * Server selection and admin data, stored in the plain "SharedPrefManager" file under "sr_"-prefixed
 * keys (logout clears them with the rest of that file).
 */
public class ServerRepository {

    private static final String KEY_IS_LIVE_SERVER = "sr_is_live_server";
    private static final String KEY_CHOSEN_SERVER = "sr_chosen_server";
    private static final String KEY_SERVER_LIST = "sr_server_list";
    private static final String KEY_SERVER_PASS = "sr_server_pass";
    private static final String KEY_ADMIN_USER_IDS = "sr_admin_user_ids";

    private final SharedPreferences sharedPreferences;

    public ServerRepository(Context context) {
        this.sharedPreferences = context.getSharedPreferences("SharedPrefManager", Context.MODE_PRIVATE);
    }

    // With nothing stored this reports the live server and empty list and pass.
    public ServerModel read() {
        return new ServerModel(
                sharedPreferences.getBoolean(KEY_IS_LIVE_SERVER, true),
                sharedPreferences.getString(KEY_CHOSEN_SERVER, TornUrls.liveUrl()),
                getServerList(),
                getServerPass());
    }

    public String getServerList() {
        return sharedPreferences.getString(KEY_SERVER_LIST, "");
    }

    public String getServerPass() {
        return sharedPreferences.getString(KEY_SERVER_PASS, "");
    }

    // A JSON array of user ids, "" when none was stored.
    public String getAdminUserIds() {
        return sharedPreferences.getString(KEY_ADMIN_USER_IDS, "");
    }

    public void setIsLiveServer(boolean isLiveServer) {
        sharedPreferences.edit().putBoolean(KEY_IS_LIVE_SERVER, isLiveServer).apply();
    }

    public void setChosenServer(String chosenServer) {
        sharedPreferences.edit().putString(KEY_CHOSEN_SERVER, chosenServer).apply();
    }

    public void setServerList(String serverList) {
        sharedPreferences.edit().putString(KEY_SERVER_LIST, serverList).apply();
    }

    public void setServerPass(String serverPass) {
        sharedPreferences.edit().putString(KEY_SERVER_PASS, serverPass).apply();
    }

    public void setAdminUserIds(String adminUserIds) {
        sharedPreferences.edit().putString(KEY_ADMIN_USER_IDS, adminUserIds).apply();
    }
}
