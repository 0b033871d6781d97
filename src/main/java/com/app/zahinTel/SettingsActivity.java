package com.app.zahinTel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the settings the provisioning code reads from the default SharedPreferences: operator
 * code, username (the balance PIN), password and the debug flag.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
