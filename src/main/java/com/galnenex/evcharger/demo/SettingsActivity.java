package com.galnenex.evcharger.demo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galnenex.evcharger.R;

/**
 * The settings that DrawerActivity reads from the default shared preferences: the address the
 * log is mailed to (key_emailaddress) and the device's baud, 600 or 9600 (key_device).
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built from R.xml.settings. Its keys have to match the ones DrawerActivity
        // reads from the default shared preferences.
        addPreferencesFromResource(R.xml.settings);
    }
}
