/*
 * Shows the contact settings list, with one entry to include numbers and one to exclude numbers.
 * Taps are sent to the hosting activity as MessageListener messages with codes 0 and 1.
 * MainPagerAdapter maps those codes to IncludeNumbersFragment and ExcludeNumbersFragment.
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

public class ContactsSettingsFragment extends PreferenceFragment {
    private MessageListener listener;

    /**
     * Takes no arguments and sets none; the pager adapter uses it both for forward navigation and
     * for rebuilding this screen on back.
     */
    public static ContactsSettingsFragment newInstance() {
        return new ContactsSettingsFragment();
    }

    /**
     * Both onAttach overloads require the host to implement MessageListener, and throw a
     * RuntimeException when it does not.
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
        addPreferencesFromResource(R.xml.pref_contacts);

        // Code 0 makes the pager adapter call createNumbersFragment(1), the include screen.
        findPreference("pref_include_contacts").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (listener != null) {
                    listener.onMessageWithCode(ContactsSettingsFragment.class.getName(), 0);
                }
                return true;
            }
        });

        // Code 1 makes the adapter call createNumbersFragment(2), which yields the exclude screen.
        findPreference("pref_exclude_contacts").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (listener != null) {
                    listener.onMessageWithCode(ContactsSettingsFragment.class.getName(), 1);
                }
                return true;
            }
        });
    }

    /**
     * After detaching, the null checks above turn clicks into no-ops.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
