package com.solmemex.calltimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.SwitchPreference;
import android.preference.EditTextPreference;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.preference.PreferenceManager;

import com.solmemex.calltimer.fragment.MainSetupFragment;
import com.solmemex.calltimer.fragment.RedialPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupPageTest {
    /**
     * The order matters because the request's names are compared with this array as a list.
     */
    static final String[] PHONE = {Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    @Test
    public void switchOnAsksForPhonePermissionsThenTurnsOnAfterGrant() {
        Driver d = new Driver();
        d.tapRow(0, "pref_start_stop_call_timer");
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(d.activity).getNextStartedActivityForResult();
        // The same request code is passed back to the page's result handler below.
        assertEquals(232, request.requestCode);
        assertEquals(java.util.Arrays.asList(PHONE), java.util.Arrays.asList(request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        SwitchPreference sw = (SwitchPreference) ((MainSetupFragment) d.page(0)).findPreference("pref_start_stop_call_timer");
        // Asking for permissions alone does not turn the switch on.
        assertFalse(sw.isChecked());

        // Permissions are granted in the shadow application before the result is delivered, and
        // the resume cycle that follows lets the page read them.
        Driver.shadowApp().grantPermissions(PHONE);
        d.page(0).onRequestPermissionsResult(232, PHONE, new int[]{0, 0, 0});
        d.resume();
        assertTrue(sw.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(d.activity).getBoolean("pref_start_stop_call_timer", false));
    }

    @Test
    public void denialOffersRetryWhoseAnswerReachesThePageAndImSureWhichClosesTheApp() {
        Driver d = new Driver();
        d.tapRow(0, "pref_start_stop_call_timer");
        // Only the second permission is denied, which is enough to bring up the popup.
        d.answerPermissions(0, -1, 0);
        assertEquals("Retry", ((TextView) Driver.popup().findViewById(R.id.btn_options_a)).getText().toString());
        assertEquals("I'm sure", ((TextView) Driver.popup().findViewById(R.id.btn_options_b)).getText().toString());

        // Retry issues a fresh request, which the next answerPermissions consumes; denying all of
        // it brings a new popup rather than reusing the first.
        d.tapInPopup(R.id.btn_options_a);
        android.app.Dialog first = Driver.popup();
        d.answerPermissions(-1, -1, -1);
        assertNotSame(first, Driver.popup());
        assertFalse(d.activity.isFinishing());
        d.tapInPopup(R.id.btn_options_b);
        assertTrue(d.activity.isFinishing());
    }

    @Test
    public void timerLengthAndCallStatesAreEditedAndStored() {
        Driver d = new Driver();
        d.tapRow(0, "pref_call_timer_minutes");
        EditTextPreference minutes = (EditTextPreference) ((MainSetupFragment) d.page(0)).findPreference("pref_call_timer_minutes");
        minutes.getEditText().setText("2");
        ((AlertDialog) minutes.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.tapRow(0, "pref_call_timer_seconds");
        EditTextPreference seconds = (EditTextPreference) ((MainSetupFragment) d.page(0)).findPreference("pref_call_timer_seconds");
        seconds.getEditText().setText("30");
        ((AlertDialog) seconds.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping this row toggles its value from the unset default to true.
        d.tapRow(0, "pref_total_call_states_determined");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(d.activity);
        assertEquals("2", prefs.getString("pref_call_timer_minutes", null));
        assertEquals("30", prefs.getString("pref_call_timer_seconds", null));
        assertTrue(prefs.getBoolean("pref_total_call_states_determined", false));
    }

    @Test
    public void autoRedialOpensRedialScreenWithBack() {
        Driver d = new Driver();
        d.tapRow(0, "pref_call_auto_redial");
        assertTrue(d.page(0) instanceof RedialPreferenceFragment);
        assertTrue(d.page(0).isResumed());
        assertTrue(d.shown(R.id.btnBack));
        d.tap(R.id.btnBack);
        assertTrue(d.page(0) instanceof MainSetupFragment);
        assertTrue(d.page(0).isResumed());
        assertFalse(d.shown(R.id.btnBack));
    }
}
