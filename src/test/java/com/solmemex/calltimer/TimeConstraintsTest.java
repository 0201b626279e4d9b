/*
 * Drives the time-constraints editor on the constraints page. A switch enables its fields, a
 * toggle picks seconds or minutes for the free amount, and each date field opens a DateTimePicker
 * popup whose Set, Reset and Cancel buttons decide what the field holds. Fields keep their time in
 * millis as a view tag, which is what the tests compare. Done writes the range, amount, unit and
 * recurrence to the default shared preferences, or only the flag when disabled, and asks before
 * changing an amount that is already being counted.
 */
package com.solmemex.calltimer;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solmemex.calltimer.components.DateTimePicker;
import com.solmemex.calltimer.fragment.ConstraintsSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeConstraintsTest {
    /**
     * Milliseconds in one day, used for the range offsets in the shift test.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Month is zero-based, as Calendar takes it; clear() zeroes seconds and millis, so the result
     * matches what a picker set by hour and minute produces.
     */
    private static long at(int year, int month, int day, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hourOfDay, minute);
        return c.getTimeInMillis();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Driver.app());
    }

    private static Driver openEditor() {
        Driver d = new Driver();
        d.selectTab(2);
        d.tapRow(2, "pref_time_settings");
        return d;
    }

    private static View view(Driver d, int id) {
        return d.page(2).getView().findViewById(id);
    }

    /**
     * Date fields keep their millis in the view tag, and the tag's text is parsed back to a long.
     */
    private static long tag(Driver d, int id) {
        return Long.parseLong(view(d, id).getTag().toString());
    }

    /** Opens the picker on a date field; returns it, set to the field's value. */
    private static DateTimePicker openPicker(Driver d, int field) {
        view(d, field).performClick();
        Driver.idle();
        return (DateTimePicker) Driver.popup().findViewById(R.id.DateTimePicker);
    }

    private static void pick(Driver d, int field, long when) {
        DateTimePicker picker = openPicker(d, field);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        // Date and time are set through separate picker calls, both from the same calendar, so the
        // pick equals when to the minute.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        d.tapInPopup(R.id.SetDateTime);
    }

    @Test
    public void editorSavesWhatTheUserSets() {
        Driver d = openEditor();
        // Fields stay disabled until the switch is on.
        assertFalse(view(d, R.id.etFrom).isEnabled());
        ((Switch) view(d, R.id.sw_enable_disable_time_constraints)).setChecked(true);
        assertTrue(view(d, R.id.etFrom).isEnabled());

        ToggleButton unit = (ToggleButton) view(d, R.id.swtAirTimeType);
        // Unchecked means seconds and checked means minutes, as the hints show; checked is saved
        // as 2 below.
        unit.setChecked(false);
        assertEquals("Free seconds", ((EditText) view(d, R.id.etFreeAirTime)).getHint().toString());
        unit.setChecked(true);
        assertEquals("Free minutes", ((EditText) view(d, R.id.etFreeAirTime)).getHint().toString());
        ((EditText) view(d, R.id.etFreeAirTime)).setText("120");
        ((CheckBox) view(d, R.id.chkRecurrent)).setChecked(true);
        long from = at(2027, 0, 1, 0, 0), to = at(2027, 1, 1, 0, 0);
        // The end is picked first so that the start, picked next, is never past the end and does
        // not shift it.
        pick(d, R.id.etTo, to);
        pick(d, R.id.etFrom, from);
        // Shown with a one-based month, an unpadded minute and a 12-hour clock in which midnight
        // reads 12 AM.
        assertEquals("2027/1/1 12:0 AM", ((TextView) view(d, R.id.etFrom)).getText().toString());

        d.tap(R.id.btnDone);
        assertTrue(d.page(2) instanceof ConstraintsSettingsFragment);
        assertTrue(prefs().getBoolean("pref_enable_time_constraints", false));
        assertEquals(from, prefs().getLong("pref_start_date", 0));
        assertEquals(to, prefs().getLong("pref_end_date", 0));
        assertEquals(120, prefs().getInt("pref_free_airtime", 0));
        assertEquals(2, prefs().getInt("pref_airtime_type", 0));
        assertTrue(prefs().getBoolean("pref_make_date_recurrent", false));
        // No remaining amount is written when none was stored before.
        assertFalse(prefs().contains("pref_available_free_airtime"));

        d.tapRow(2, "pref_time_settings");
        assertEquals("120", ((EditText) view(d, R.id.etFreeAirTime)).getText().toString());
        // Reopening reads back the saved amount and start.
        assertEquals(from, tag(d, R.id.etFrom));
    }

    @Test
    public void movingOneEndPastTheOtherShiftsItAndKeepsTheLength() {
        long from = at(2027, 0, 10, 9, 0);
        prefs().edit().putLong("pref_start_date", from).putLong("pref_end_date", from + 2 * DAY).commit();
        Driver d = openEditor();
        // The start moves past the end at +2 days, so the end follows to +7 days, keeping the
        // 2-day length.
        pick(d, R.id.etFrom, from + 5 * DAY);
        assertEquals(from + 5 * DAY, tag(d, R.id.etFrom));
        assertEquals(from + 7 * DAY, tag(d, R.id.etTo));

        // The end moves to the old start, which is now before the start at +5 days, so the start
        // shifts back to -2 days, two days before the end.
        pick(d, R.id.etTo, from);
        assertEquals(from - 2 * DAY, tag(d, R.id.etFrom));
        assertEquals(from, tag(d, R.id.etTo));

        // An end at +1 day is after the start at -2, so nothing shifts and the range grows to
        // three days.
        pick(d, R.id.etTo, from + DAY);
        assertEquals(from - 2 * DAY, tag(d, R.id.etFrom));

        openPicker(d, R.id.etFrom).updateDate(2030, 5, 5);
        // Cancel drops the picker's change, and the field keeps its value.
        d.tapInPopup(R.id.CancelDialog);
        assertEquals(from - 2 * DAY, tag(d, R.id.etFrom));

        DateTimePicker picker = openPicker(d, R.id.etFrom);
        d.tapInPopup(R.id.ResetDateTime);
        // Reset sets the picker to the current time; a tolerance is used because the reset and
        // this check read the clock at different moments.
        assertTrue(Math.abs(picker.getDateTimeMillis() - System.currentTimeMillis()) < 61000);
    }

    /** Each of the dialog's buttons is laid out inside the screen. */
    private static void assertButtonsOnScreen() {
        // Each button must have a laid-out height and end within the display height in pixels.
        int screen = Driver.app().getResources().getDisplayMetrics().heightPixels;
        for (int id : new int[] {R.id.SetDateTime, R.id.ResetDateTime, R.id.CancelDialog}) {
            View button = Driver.popup().findViewById(id);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            assertTrue(button.getHeight() > 0 && at[1] + button.getHeight() <= screen);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void afternoonTimeOpensAndIsSavedAsAfternoonOnAPhoneScreen() {
        long from = at(2027, 2, 3, 15, 30);
        prefs().edit().putLong("pref_start_date", from).putLong("pref_end_date", from + DAY).commit();
        Driver d = openEditor();
        DateTimePicker picker = openPicker(d, R.id.etFrom);
        // The picker opens on the stored afternoon time, not on the morning hour with the same
        // 12-hour reading.
        assertEquals(from, picker.getDateTimeMillis());
        assertButtonsOnScreen();
        d.tapInPopup(R.id.SetDateTime);
        assertEquals(from, tag(d, R.id.etFrom));
        // The afternoon hour is shown as 3:30 PM on the 12-hour clock.
        assertEquals("2027/3/3 3:30 PM", ((TextView) view(d, R.id.etFrom)).getText().toString());
    }

    /** Opens the editor on a stored range with 60 free minutes, 25 of them left. */
    private static Driver openWithStoredAmount() {
        long from = at(2027, 0, 1, 0, 0);
        // The unit is seeded as 2, the value the editor saves for minutes.
        prefs().edit().putBoolean("pref_enable_time_constraints", true).putLong("pref_start_date", from)
                .putLong("pref_end_date", from + DAY).putInt("pref_free_airtime", 60).putInt("pref_airtime_type", 2)
                .putInt("pref_available_free_airtime", 25).commit();
        return openEditor();
    }

    private static Driver changeStoredAmount() {
        Driver d = openWithStoredAmount();
        ((EditText) view(d, R.id.etFreeAirTime)).setText("90");
        d.tap(R.id.btnDone);
        // Changing a stored amount brings up a popup before saving, and option a keeps counting.
        assertEquals("Keep counting", ((TextView) Driver.popup().findViewById(R.id.btn_options_a)).getText().toString());
        return d;
    }

    @Test
    public void changedAmountAsksWhetherToKeepCountingOrReset() {
        Driver d = changeStoredAmount();
        d.tapInPopup(R.id.btn_options_a);
        assertEquals(90, prefs().getInt("pref_free_airtime", 0));
        // Keep counting saves the new total but leaves the remaining count as it was.
        assertEquals(25, prefs().getInt("pref_available_free_airtime", 0));
        assertTrue(d.page(2) instanceof ConstraintsSettingsFragment);

        d = changeStoredAmount();
        d.tapInPopup(R.id.btn_options_b);
        assertEquals(90, prefs().getInt("pref_free_airtime", 0));
        // The other option resets the remaining count to the new total.
        assertEquals(90, prefs().getInt("pref_available_free_airtime", 0));
    }

    @Test
    public void savingWithNothingChangedKeepsTheCountEvenAfterTheUnitIsToggledBack() {
        Driver d = openWithStoredAmount();
        ((ToggleButton) view(d, R.id.swtAirTimeType)).setChecked(false);
        ((ToggleButton) view(d, R.id.swtAirTimeType)).setChecked(true);
        d.tap(R.id.btnDone);
        assertTrue(d.page(2) instanceof ConstraintsSettingsFragment);
        assertEquals(25, prefs().getInt("pref_available_free_airtime", 0));
    }

    @Test
    public void disabledSaveWritesOnlyTheFlag() {
        prefs().edit().putBoolean("pref_enable_time_constraints", true).putInt("pref_free_airtime", 60).commit();
        Driver d = openEditor();
        ((Switch) view(d, R.id.sw_enable_disable_time_constraints)).setChecked(false);
        ((EditText) view(d, R.id.etFreeAirTime)).setText("5");
        // Edits made while disabled, including a picked date, are not saved.
        pick(d, R.id.etFrom, at(2027, 0, 1, 0, 0));
        d.tap(R.id.btnDone);
        assertFalse(prefs().getBoolean("pref_enable_time_constraints", true));
        // Only the flag is written: no start date appears, and the amount keeps its earlier value.
        assertFalse(prefs().contains("pref_start_date"));
        assertEquals(60, prefs().getInt("pref_free_airtime", 0));
    }
}
