/*
 * Cordova plugin whose "set" action toggles screen rotation. true, or a missing or unreadable
 * argument, requests an orientation that ignores the sensor; false lets the sensor rotate the
 * screen. Every action returns true without calling the callback.
 */
package com.dv;

import android.content.pm.ActivityInfo;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class OrientationPlugin extends CordovaPlugin {
    private static final String TAG = "OrientationPlugin";

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing OrientationPlugin");
    }

    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("set")) {
            // Defaults to true, so a bad or absent argument 0 still locks rotation instead of
            // failing the call.
            Boolean boolAction = true;
            try {
                boolAction = data.getBoolean(0);
            } catch  (Exception e) {
                Log.d(TAG, e.getMessage());
            }

            if (boolAction){
                cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            } else {
                cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
        return true;
    }
}
