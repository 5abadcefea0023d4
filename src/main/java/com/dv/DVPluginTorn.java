/*
 * Cordova plugin that answers two JavaScript actions: "redirectToAppSettings" opens the app's
 * notification settings screen, and "genHash" bcrypt-hashes argument 0 and returns the hash
 * through the callback. The settings screen is chosen by the device API level, because the intent
 * that opens it has changed across Android versions. createChannelGroup, on API 26 and later,
 * creates one notification channel group and moves every existing channel into it. execute returns
 * true for every action name, including unknown ones, and only "genHash" reports a result to
 * JavaScript.
 */
package com.dv;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.mindrot.jbcrypt.BCrypt;

public class DVPluginTorn extends CordovaPlugin {
    private static final String TAG = "DVPluginTorn";
    /**
     * Used both as the id of the group created in createChannelGroup and as the group assigned to
     * each channel, so the two must stay equal.
     */
    private static final String GROUP_ID = "torn_group";
    private static final String GROUP_NAME = "Torn Group";


    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing DVPluginTorn");
    }

    /**
     * data is read only for "genHash", where getString(0) throws JSONException if argument 0 is
     * missing; that exception propagates to Cordova.
     */
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("redirectToAppSettings")) {
            this.redirectToAppSettings();
        } else if (action.equals("createChannelGroup")) {

        } else if (action.equals("genHash")) {
            String toHash = data.getString(0);
            BCrypt bc = new BCrypt();
            // gensalt() makes a new random salt with bcrypt's default cost, and hashpw stores that
            // salt inside the returned string, so hashing the same input twice gives different
            // strings.
            String cryptHash =  BCrypt.hashpw(toHash, BCrypt.gensalt());
            callbackContext.success(cryptHash);
        }

        return true;
    }

    private void redirectToAppSettings() {
        Intent intent = new Intent();


        // N_MR1 is API 25, so this branch covers API 26 and up, using the public settings
        // constants with the package name extra.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // for 26 and up
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, cordova.getContext().getPackageName());
        } else if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            // API 21 to 25 reach the same screen by its literal action string, and expect the
            // package name and uid under the extras "app_package" and "app_uid".
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package",cordova.getContext().getPackageName());
            intent.putExtra("app_uid",cordova.getContext().getApplicationInfo().uid);
        } else {
            // Below API 21 there is no per-app notification screen, so this falls back to the
            // general app details screen, identified by a "package:" URI.
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + cordova.getContext().getPackageName()));
        }
        cordova.getActivity().startActivity(intent);
    }

    private void createChannelGroup() {
        try {
            // Channels and channel groups exist only from API 26, so on older devices this method
            // does nothing.
            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                NotificationManager notificationManager = this.getNotificationManager();

                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(GROUP_ID,GROUP_NAME));
                List<NotificationChannel> groupChannels = notificationManager.getNotificationChannels();
                for (NotificationChannel groupChannel : groupChannels) {
                    groupChannel.setGroup(GROUP_ID);
                    // Each channel returned by getNotificationChannels is passed back to
                    // createNotificationChannel after setGroup, so that its group membership is
                    // written to the system. Any exception is caught below and only logged.
                    notificationManager.createNotificationChannel(groupChannel);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
