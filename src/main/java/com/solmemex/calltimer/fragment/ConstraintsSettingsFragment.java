/*
 * Shows the constraint settings list and turns its two entries into navigation. Contact settings
 * sends code 0 and time settings sends code 1, each as a MessageListener message to the hosting
 * activity. MainPagerAdapter maps those codes to ContactsSettingsFragment and
 * TimeConstraintsFragment.
 */
package com.solmemex.calltimer.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solmemex.calltimer.R;
import com.solmemex.calltimer.model.MessageListener;

public class ConstraintsSettingsFragment extends PreferenceFragment {
    private MessageListener listener;

    /**
     * Both onAttach overloads require a MessageListener host and throw a RuntimeException
     * otherwise; the Context version covers API 23 and up.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_pref_constraints);

        // Code 0 is read by the pager adapter as "open contact settings".
        findPreference("pref_contact_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (listener != null) {
                    listener.onMessageWithCode(ConstraintsSettingsFragment.class.getName(), 0);
                }
                return true;
            }
        });

        // Code 1 opens the time constraints screen, which also shows the done button.
        findPreference("pref_time_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (listener != null) {
                    listener.onMessageWithCode(ConstraintsSettingsFragment.class.getName(), 1);
                }
                return true;
            }
        });
    }

    /**
     * Clearing the listener makes any click after detaching a no-op, because of the null checks in
     * the click handlers.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
