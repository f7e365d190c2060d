package com.brarotro.android.alarm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over the default shared preferences, which MainActivity and SirenaService read.
 */
public class UserSettingsActivity extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
