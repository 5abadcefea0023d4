/*
 * Cordova plugin whose "change" action saves a chosen sound under a notification name in default
 * SharedPreferences. DVPushService reads that key back as the per-event sound in getSoundName. A
 * value of "silent" makes checkSilenceMode silence that event.
 */
package com.dv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class SoundChanging extends CordovaPlugin {
    private static final String TAG = "SoundChanging";

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing SoundChanging");
    }

    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("change")) {
            Context context = cordova.getActivity().getApplicationContext();
            // Both values come from the object at index 1, not 0. A missing object or field throws
            // JSONException, which propagates to Cordova before anything is saved.
            String notificationName = data.getJSONObject(1).getString("name");
            String soundName = data.getJSONObject(1).getString("sound");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // apply writes asynchronously, and no result is sent to the callback.
            prefs.edit().putString(notificationName, soundName).apply();
        }
        return true;
    }


}
