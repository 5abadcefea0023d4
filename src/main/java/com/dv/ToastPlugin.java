/*
 * Cordova plugin that shows a text message as a Toast built from the app's own notification_toast
 * layout instead of the standard toast view. execute reads the message on the calling thread, then
 * hands inflation, text setting and display to the activity's UI thread. No state is kept between
 * calls.
 */
package com.dv;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaria.tornv2301860.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class ToastPlugin extends CordovaPlugin {
    private static final String TAG = "ToastPlugin";

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing ToastPlugin");
    }

    /**
     * "showToast" shows argument 0 in the custom notification_toast layout, centred, for
     * LENGTH_LONG, on the UI thread. Every action returns true without calling the callback.
     */
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("showToast")) {
            // Read before the UI-thread hop; a missing argument 0 throws JSONException to Cordova
            // and nothing is shown.
            final String message = data.getString(0);
            // Inflating views and showing the toast touch the activity's UI, so they run on its UI
            // thread rather than on the thread Cordova calls execute on.
            cordova.getActivity().runOnUiThread(() -> {
                LayoutInflater inflater = cordova.getActivity().getLayoutInflater();
                // With a non-null root, the two-argument inflate attaches the new layout to that
                // container and returns the container. If the activity has no such container, the
                // root is null and the detached layout itself is returned. In both cases
                // findViewById below finds the text view inside.
                @SuppressLint("WrongViewCast") View layout = inflater.inflate(R.layout.notification_toast,
                        (ViewGroup) cordova.getActivity().findViewById(R.id.notification_toast_container));

                TextView text = layout.findViewById(R.id.text);
                text.setText(message);

                // The Toast is created with the application context, and its view is replaced by
                // the inflated layout instead of the default one.
                Toast toast = new Toast(cordova.getActivity().getApplicationContext());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            });
        }
        return true;
    }
}
