/*
 * A Cordova plugin that, on the "show" action, opens a TimePickerFragment dialog on the host
 * activity's fragment manager under the tag "From". The fragment uses that tag to pick its
 * preference keys and to decide whether a second picker follows.
 */
package com.dv.timepicker;

import android.app.FragmentManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class TimePicker extends CordovaPlugin {
 	
	private static final String TAG = "TimePicker";
	
	/**
	 * Passed as the fragment tag; TimePickerFragment builds its keys from it and compares it to
	 * "From".
	 */
	private static final String FROM_TYPE = "From";
	
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing TimePicker");
    
    }

    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("show")) {
			
		   FragmentManager fm = cordova.getActivity().getFragmentManager();;
           TimePickerFragment newFragment = new TimePickerFragment();
                      
           newFragment.show(fm, FROM_TYPE);
        }		
        // Returns true for every action, including unrecognised ones, and never calls
        // callbackContext.
        return true;
    }	
}
