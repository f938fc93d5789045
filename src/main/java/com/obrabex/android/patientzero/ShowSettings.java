package com.obrabex.android.patientzero;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the default preferences that the screens and PZService read.
 */
public class ShowSettings extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
