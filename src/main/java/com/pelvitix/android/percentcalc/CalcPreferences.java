/*
 * Shows a settings screen whose entries come from the calc_preference XML resource.
 */
package com.pelvitix.android.percentcalc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference activity management class
 *
 */
public class CalcPreferences extends PreferenceActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which sets up the activity first.
        addPreferencesFromResource(R.xml.calc_preference);
    }
}
