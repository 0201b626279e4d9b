/*
 * Shows the main setup preference screen and keeps the call timer switch in step with the
 * outgoing-call, phone-state and call-phone permissions. While those permissions are missing, a
 * change to the switch is refused and a permission request with code 232 is sent instead. The
 * outcome is stored in permissionState and acted on at the next onResume, which either turns the
 * switch on or shows a dialog explaining why the permission is needed. The host activity must
 * implement MessageListener; it hears about clicks on the auto-redial item and about the second
 * action of that dialog.
 */
package com.solmemex.calltimer.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v13.app.FragmentCompat;

import com.solmemex.calltimer.R;
import com.solmemex.calltimer.model.MessageListener;
import com.solmemex.calltimer.model.RunnableAction;
import com.solmemex.calltimer.util.CallUtils;
import com.solmemex.calltimer.util.DialogHelper;

public class MainSetupFragment extends PreferenceFragment {

    /**
     * 0 means no pending result, 1 means granted and 2 means denied; onRequestPermissionsResult
     * sets it and onResume consumes it and resets it to 0.
     */
    protected int permissionState = 0;

    private MessageListener listener;

    /**
     * The first action asks again for the same three permissions with code 232, so its result
     * comes back through onRequestPermissionsResult; the second action sends this class name to
     * the listener.
     */
    private void showPermissionDialog() {

        DialogHelper.showDialog(getActivity(),
                getString(R.string.process_outgoing_call_permission),
                getString(R.string.process_outgoing_call_permission_reason),
                getString(R.string.all_retry),
                getString(R.string.all_i_am_sure),
                "",
                new RunnableAction() {

                    @Override
                    public void run() {

                        // On versions below Jelly Bean the first action does nothing.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            FragmentCompat.requestPermissions(MainSetupFragment.this, new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE}, 232);
                        }
                    }
                },
                new RunnableAction() {

                    @Override
                    public void run() {

                        // The listener is cleared in onDetach, so the dialog callback may run
                        // after the fragment has lost its host.
                        if (listener != null) {
                            listener.onMessage(MainSetupFragment.class.getName());
                        }
                    }
                },
                null);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Covers older platforms that call only the Activity overload; a host that is not a
        // MessageListener fails at once with a RuntimeException.
        if (activity instanceof MessageListener) {
            listener = (MessageListener)activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Called from API 23 on, where both overloads may run; both store the same host as the
     * listener.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof MessageListener) {
            listener = (MessageListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be inflated before any findPreference call below, or those lookups
        // have nothing to find.
        addPreferencesFromResource(R.xml.main_pref_setup);

        // Forces the switch off at start-up when CallUtils.hasPermissions reports a permission
        // missing, so a stored "on" value is not shown without the rights behind it.
        if (!CallUtils.hasPermissions(getActivity(), Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)) {
            ((SwitchPreference) findPreference(getString(R.string.pref_key_start_stop_call_timer))).setChecked(false);
        }

        findPreference(getString(R.string.pref_key_call_auto_redial)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                if(listener != null) {
                    // Code 0 with the class name lets the host tell this click apart from the
                    // plain onMessage sent by the permission dialog.
                    listener.onMessageWithCode(MainSetupFragment.class.getName(), 0);
                }

                return true;
            }
        });

        findPreference(getString(R.string.pref_key_start_stop_call_timer)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // While permissions are missing, every change is refused by returning false,
                // whether on or off, and the switch keeps its old state; it is turned on later
                // only through onResume after a grant.
                boolean value = true;

                if (!CallUtils.hasPermissions(getActivity(), Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)) {
                    FragmentCompat.requestPermissions(MainSetupFragment.this, new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE}, 232);
                    value = false;
                }

                return value;
            }
        });
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Dropping the reference stops the fragment from calling a host it is no longer attached
        // to.
        listener = null;
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only code 232, used by both requests in this class, is handled; the preference and
        // dialog updates are left to onResume.
        switch (requestCode) {
            case 232: {
                if (CallUtils.verifyPermissions(permissions, grantResults)) {
                    permissionState = 1;
                } else {
                    permissionState = 2;
                }
            }
            default:
                break;
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // For example, a denial sets the state to 2, the next onResume shows the dialog once, and
        // the reset to 0 keeps later resumes from showing it again.
        if (permissionState != 0) {

            if (permissionState == 1) {

                ((SwitchPreference) findPreference(getString(R.string.pref_key_start_stop_call_timer))).setChecked(true);

            } else if (permissionState == 2) {

                showPermissionDialog();
            }

            permissionState = 0;
        }
    }
}
