/*
 * The Cordova launcher activity reads "notId" from its launching intent and maps it to a
 * notification type name. It records that name under "currentNotification" in the default
 * SharedPreferences, then loads the start page.
 */
package com.lanvaria.tornv2301860;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("TORN:", "OnCreate()");

        updateNotification();
       
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }

    public void updateNotification(){
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("notId")) {
			// 0 is the fallback, and the check below treats it as no notification.
			int notId = intent.getIntExtra("notId", 0);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			if (notId != 0) {
				String notificationType = checkNotification(notId);

				// The "message" and "event" types are stored pluralised, and their "merged-" key
				// is cleared; for example, notId 2 stores "events" and removes "merged-event".
				if ("message".equals(notificationType) || "event".equals(notificationType)) {
					editor.putString("currentNotification", notificationType + "s");
					String key = "merged-" + notificationType;
					editor.remove(key);
				} else {
					// Unmapped ids such as 8 store an empty string.
					editor.putString("currentNotification", notificationType);
				}
				editor.apply();
			}
		}
    }

	public String checkNotification(int notId){

		String res = "";

		// Ids 1 to 7 and 9 have names; any other id, including 8, returns "".
		switch(notId) {
			case 1:
				res = "message";
				break;
			case 2:
				res = "event";
				break;
			case 3:
				res = "energy";
				break;
			case 4:
				res = "nerve";
				break;
			case 5:
				res = "drug";
				break;
			case 6:
				res = "booster";
				break;
			case 7:
				res = "education";
				break;
			case 9:
				res = "chain";
				break;
			default:
		}

		return res;
	}
}
