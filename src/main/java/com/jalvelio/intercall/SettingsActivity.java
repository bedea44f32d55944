/*
 * Shows the preference screen from R.xml.preferences and, while this activity lives, sets
 * Config.configChanged whenever any shared preference is edited, so settings can be reloaded
 * later.
 */
package com.jalvelio.intercall;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate, so edits made after this activity
        // is gone no longer set the flag through it.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // MainActivity在onResume时重新读取
        Config.configChanged = true;
    }
}
