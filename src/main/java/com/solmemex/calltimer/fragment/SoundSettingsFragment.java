/*
 * Stores the default notification sound explicitly when no other sound is chosen, then shows the
 * sound and vibration preferences.
 */
package com.solmemex.calltimer.fragment;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.solmemex.calltimer.R;

public class SoundSettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key reads back as the default notification URI, so it matches and the default
        // is written out. A tone the user picked elsewhere does not match and stays unchanged.
        // This runs before addPreferencesFromResource, so the preferences load with a stored
        // value.
        if (Uri.parse(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_key_sound_config), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())).equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_key_sound_config), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()).apply();
        }
        addPreferencesFromResource(R.xml.pref_sound_vibrate);

    }
}
