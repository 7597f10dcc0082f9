/*
 * Builds the notification settings screen from the pref_notifs XML resource; the preference
 * framework stores the values itself.
 */
package com.calnemex.amoureuxv2.utils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.calnemex.amoureuxv2.R;

/**
 * The push-notification settings of res/xml/pref_notifs.xml, shown by NotifsSettingActivity.
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class NotifsSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, which sets up the preference manager this call uses.
		addPreferencesFromResource(R.xml.pref_notifs);
	}
}
