/*
 * Stores a true logout flag in the context's default shared preferences to mark the user as logged
 * out.
 */
package com.adobe.phonegap.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LogoutService {
    public void logout(Context context) {
        SharedPreferences.Editor sp = getEditor(context);
        sp.putBoolean("logout", true);
        // apply persists asynchronously, so logout returns before the write finishes.
        sp.apply();
    }

    private SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.edit();
    }
}
