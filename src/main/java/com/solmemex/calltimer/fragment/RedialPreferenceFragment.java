/*
 * Shows the redial settings screen, built from the pref_redial XML resource, with no logic of its
 * own.
 */
package com.solmemex.calltimer.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.solmemex.calltimer.R;

public class RedialPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_redial);
    }
}
