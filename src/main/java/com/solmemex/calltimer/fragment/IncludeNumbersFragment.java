/*
 * Shows the include-numbers options, with an entry for the contact list and one for the prefix
 * list. Taps are sent to the hosting activity as MessageListener messages with codes 1 and 2.
 * MainPagerAdapter maps those codes to the included-contacts picker and PrefixIncludedFragment,
 * each with the done button shown.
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

public class IncludeNumbersFragment extends PreferenceFragment {
    private MessageListener listener;

    /**
     * Both onAttach overloads require the host to implement MessageListener and throw a
     * RuntimeException when it does not; the Context version covers API 23 and up.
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
        addPreferencesFromResource(R.xml.pref_include_numbers_settings);

        findPreference("pref_include_contacts_list").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (listener != null) {
                    // Code 1 opens IncludedContactsFragment; these codes start at 1, not 0.
                    listener.onMessageWithCode(IncludeNumbersFragment.class.getName(), 1);
                }
                return true;
            }
        });

        // Code 2 makes the adapter open PrefixIncludedFragment, via createPrefixListFragment(1).
        findPreference("pref_include_prefix_list").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (listener != null) {
                    listener.onMessageWithCode(IncludeNumbersFragment.class.getName(), 2);
                }
                return true;
            }
        });
    }

    /**
     * With the listener cleared, the null checks make clicks after detaching do nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
