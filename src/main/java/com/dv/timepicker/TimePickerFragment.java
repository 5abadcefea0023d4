/*
 * A dialog fragment asks for a time and saves the hour and minute in the default SharedPreferences
 * under keys built from the fragment's tag. onCreateDialog builds the keys and preloads any saved
 * values, falling back to the current time. onTimeSet writes the chosen values and, for the "From"
 * tag, opens a second picker tagged "To". A single show call therefore yields a start-then-end
 * pair. prefs and both key fields are set only in onCreateDialog, which must run before onTimeSet.
 */
package com.dv.timepicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public static String TAG = "TimePickerFragment";
	
	public SharedPreferences prefs;
	public String minutesTag = "";
	public String hoursTag = "";
    
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		int hour = 0;
		int minute = 0;

		Context mContext = getActivity().getApplicationContext();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		final Calendar c = Calendar.getInstance();
		
		// For the tag "From" the keys are "silenceFromM" and "silenceFromH".
		minutesTag = "silence" + getTag() + "M";
		hoursTag   = "silence" + getTag() + "H";
		
		// If getInt throws because the key holds another type, the values stay 0. The contains
		// checks below then keep that 0 rather than the current time.
		try {
			hour = prefs.getInt(hoursTag, 0);
			minute = prefs.getInt(minutesTag, 0);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
		
		// If nothing was saved, fall back to the current time
		if (!prefs.contains(hoursTag))
        	hour = c.get(Calendar.HOUR_OF_DAY);
		
		// Each key is checked on its own, so a saved hour without a saved minute mixes the saved
		// hour with the current minute.
		if (!prefs.contains(minutesTag))
        	minute = c.get(Calendar.MINUTE);
       
		// The 12- or 24-hour display follows the device setting.
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), 
													   this, 
													   hour, 
													   minute, 
													   DateFormat.is24HourFormat(getActivity()));

		dialog.setTitle("Silence time " + getTag()); 
		
		return dialog;
    }
    
    public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {

        SharedPreferences.Editor prefsEditor = prefs.edit();

        try {
			prefsEditor.putInt(hoursTag, hour);
			prefsEditor.putInt(minutesTag, minute);
			
			prefsEditor.apply();
			
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
		
		// After the start time is chosen, ask for the end time
		if(getTag().equals("From")) {
			FragmentManager fm = getActivity().getFragmentManager();
        	TimePickerFragment newFragment = new TimePickerFragment();
        
        	newFragment.show(fm, "To");
		}
    }
}
