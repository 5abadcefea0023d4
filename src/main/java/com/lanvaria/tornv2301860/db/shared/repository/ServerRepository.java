/*
 * Stores which server the app talks to, the server list and pass, and admin user ids in shared
 * preferences. getServerData bundles four of these keys into a ServerModel, while the admin ids
 * are read on their own. Each setter commits synchronously. Missing keys fall back to defaults:
 * live server true, chosen server TornUrls.liveUrl(), and "" for the list, the pass and the admin
 * ids.
 */
package com.lanvaria.tornv2301860.db.shared.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvaria.tornv2301860.models.ServerModel;
import com.lanvaria.tornv2301860.utils.SharedPrefManager;

import app.core.TornUrls;

public class ServerRepository {

    private final static String TAG = ActivityEventsRepository.class.getSimpleName();
    private static ServerRepository mInstance;
    private final SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor editor;

    private static final String KEY_IS_LIVE_SERVER = "sr_is_live_server";
    private static final String KEY_CHOSEN_SERVER = "sr_chosen_server";
    private static final String KEY_SERVER_LIST = "sr_server_list";
    private static final String KEY_SERVER_PASS = "sr_server_pass";
    private static final String KEY_ADMIN_USER_IDS = "sr_admin_user_ids";


    public ServerRepository(Context context) {
        this.sharedPreferences = SharedPrefManager.getPrefs(context);
        this.editor = SharedPrefManager.getEditor(context);

    }

    /**
     * Synchronized lazy construction, so the first caller's context is kept for the life of the
     * instance.
     */
    public static synchronized ServerRepository getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ServerRepository(context);
        }

        return mInstance;
    }

    // Accessors
    public ServerModel getServerData(){
        return new ServerModel(
                sharedPreferences.getBoolean(KEY_IS_LIVE_SERVER, true),
                sharedPreferences.getString(KEY_CHOSEN_SERVER, TornUrls.liveUrl()),
                sharedPreferences.getString(KEY_SERVER_LIST, ""),
                sharedPreferences.getString(KEY_SERVER_PASS, ""));
    }


    // Mutators
    public void setIsLiveServer(boolean is_live_server) {
        // This flag and the chosen server are written independently. Nothing here keeps them
        // consistent, so a caller switching servers must set both.
        editor.putBoolean(KEY_IS_LIVE_SERVER, is_live_server);
        editor.commit();
    }

    public void setChosenServer(String chosen_server) {
        editor.putString(KEY_CHOSEN_SERVER, chosen_server);
        editor.commit();
    }

    public void setServerList(String server_list) {
        editor.putString(KEY_SERVER_LIST, server_list);
        editor.commit();
    }


    public void setServerPass(String server_pass) {
        editor.putString(KEY_SERVER_PASS, server_pass);
        editor.commit();
    }

    // A JSON array of user ids, "" when none was stored.
    public String getAdminUserIds() {
        return sharedPreferences.getString(KEY_ADMIN_USER_IDS, "");
    }

    public void setAdminUserIds(String admin_user_ids) {
        editor.putString(KEY_ADMIN_USER_IDS, admin_user_ids);
        editor.commit();
    }

}
