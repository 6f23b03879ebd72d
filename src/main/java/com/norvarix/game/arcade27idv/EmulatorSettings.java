/*
 * Shows the preferences defined in res/xml/settings; edits land in the app's default shared
 * preferences, where quick_search_sdcard is read.
 */
package com.norvarix.game.arcade27idv;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that the chooser reads, such as quick_search_sdcard.
 */
public class EmulatorSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
