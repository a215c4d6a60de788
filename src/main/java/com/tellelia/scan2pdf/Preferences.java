/*
 * Shows the settings screen built from the preferences XML. When main.me.IsLite is false, it
 * changes the summary of the code entry. When the screen is closed, it calls
 * main.me.ReadSettings(true).
 */
package com.tellelia.scan2pdf;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Preferences extends PreferenceActivity 
{
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        EditTextPreference codePref =
            (EditTextPreference) findPreference("PrefCode");
		if (!main.me.IsLite)
		{
			codePref.setSummary("No need, you have the full version!");
		}
	}
	
	@Override
	public void onPause()
	{
		Log.v("Prefs","Checking...");
		super.onPause();
		// isFinishing is true only when the screen is really leaving, not when something covers it
		// for a moment, so settings are read once on exit.
		if (isFinishing())
		{
			main.me.ReadSettings(true);
		}
	}
}
