/*
 * Shows the alert preferences and enables the notification sub-options only while the notification
 * type is not "none". This rule is applied once at creation and again on every change to that key.
 * Tapping the sound and vibration entry sends a MessageListener message to the hosting activity.
 * MainPagerAdapter's branch for this class name answers such a message by swapping in
 * SoundSettingsFragment.
 */
package com.solmemex.calltimer.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solmemex.calltimer.R;
import com.solmemex.calltimer.model.MessageListener;
import com.solmemex.calltimer.prefrences.ListPrefrenceWithValue;

public class AlertsSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private MessageListener listener;

    /**
     * onAttach(Activity) serves older platforms and onAttach(Context) serves API 23 and up; both
     * insist that the host implements MessageListener and throw otherwise.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MessageListener) {
            listener = (MessageListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MessageListener) {
            listener = (MessageListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Every key used here must exist in main_pref_alerts, since findPreference's result is used
     * without a null check.
     */
    private void setNotificationOptionsEnabled(boolean enabled) {
        findPreference(getString(R.string.pref_key_notification_interval)).setEnabled(enabled);
        findPreference(getString(R.string.pref_key_periodic_notification)).setEnabled(enabled);
        findPreference(getString(R.string.pref_key_periodic_notification_interval)).setEnabled(enabled);
        findPreference("pref_sound_vibration_settings").setEnabled(enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_pref_alerts);

        // Applied here at creation because onSharedPreferenceChanged only reacts to later changes.
        ListPrefrenceWithValue ringNotification = (ListPrefrenceWithValue) findPreference(getString(R.string.pref_key_notification_type));
        if(ringNotification.getValue().equals("none")) {
            setNotificationOptionsEnabled(false);
        }

        findPreference("pref_sound_vibration_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // listener is cleared in onDetach, so a click after detaching sends nothing.
                if (listener != null) {
                    listener.onMessageWithCode(AlertsSettingsFragment.class.getName(), 0);
                }
                return true;
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // The change listener is registered only between onResume and onPause, so changes made
        // while paused are not acted on here.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // s is the changed key; only the notification type key matters. The value is read from the
        // preference widget rather than from the sharedPreferences argument.
        if (s.equals(getString(R.string.pref_key_notification_type))) {
            if(((ListPrefrenceWithValue) findPreference(getString(R.string.pref_key_notification_type))).getValue().equals("none")) {
                setNotificationOptionsEnabled(false);
            } else {
                setNotificationOptionsEnabled(true);
            }
        }
    }
}
