/*
 * Settings screen built from the preferences XML resource, together with the shared preference
 * keys that Main and other screens read through the default SharedPreferences.
 */
package com.zalberia.droidoverwifi;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingActivity  extends PreferenceActivity {
	
	public static final String KEY_PREF_AUTO_PASSWORD = "pref_key_auto_password";
	/**
	 * The port is stored as a string; Main parses it with Integer.valueOf and falls back to
	 * "8080".
	 */
	public static final String KEY_PREF_PORT_NUMBER = "pref_port_number";
	public static final String KEY_PREF_ENABLE_NOTIFICATION = "pref_key_enable_notification";
	public static final String KEY_PREF_ENABLE_GOOGLE_PLAY_ICON = "pref_key_enable_google_play_icon";
    public static final String KEY_PREF_COLLAPSE_BOOKMARKS = "pref_key_collapse_bookmarks";
    public static final String KEY_PREF_COLLAPSE_STORAGE = "pref_key_collapse_storage";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		addPreferencesFromResource(R.xml.preferences);
	}
}
