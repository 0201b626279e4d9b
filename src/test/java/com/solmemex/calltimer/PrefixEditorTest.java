/*
 * Drives the included and excluded prefix editors reached from the constraints page. Typed text is
 * added as an entry, and blank or repeated input does not add a second entry; the list is shown
 * through a NumberAdapter. Done saves the list to a string preference and returns to the numbers
 * screen, and reopening the editor reads the list back.
 */
package com.solmemex.calltimer;

import static org.junit.Assert.*;

import android.app.ListFragment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.solmemex.calltimer.adapters.NumberAdapter;
import com.solmemex.calltimer.fragment.ExcludeNumbersFragment;
import com.solmemex.calltimer.fragment.IncludeNumbersFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefixEditorTest {

    /**
     * side is "include" or "exclude"; it completes the row keys for both the numbers screen and
     * its prefix list.
     */
    private static Driver openPrefixes(String side) {
        Driver d = new Driver();
        d.selectTab(2);
        d.tapRow(2, "pref_contact_settings");
        d.tapRow(2, "pref_" + side + "_contacts");
        d.tapRow(2, "pref_" + side + "_prefix_list");
        return d;
    }

    private static void add(Driver d, String text) {
        ((EditText) d.page(2).getView().findViewById(R.id.etPrefix)).setText(text);
        d.page(2).getView().findViewById(R.id.btnAddPrefix).performClick();
    }

    private static ListAdapter list(Driver d) {
        return ((ListFragment) d.page(2)).getListView().getAdapter();
    }

    /**
     * Entry names are each followed by ';', so an empty list gives "".
     */
    private static String names(Driver d) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list(d).getCount(); i++) {
            names.append(((NumberAdapter) list(d)).getNumber(i).name).append(';');
        }
        return names.toString();
    }

    @Test
    public void includedPrefixesAreAddedDeletedAndStoredOnDone() {
        Driver d = openPrefixes("include");
        // Of these five inputs only three entries are kept: the padded and plain +44 end up as one
        // entry, and the blank one adds nothing.
        add(d, " +44 ");
        add(d, "   ");
        add(d, "+44");
        add(d, "0800");
        add(d, "0900");
        // The field is emptied after each add.
        assertEquals("", ((EditText) d.page(2).getView().findViewById(R.id.etPrefix)).getText().toString());
        assertEquals("+44;0800;0900;", names(d));

        // Position 1 is 0800; its row view is a checkbox, and checking it marks that entry for the
        // delete-selected button.
        CheckBox row = (CheckBox) list(d).getView(1, null, ((ListFragment) d.page(2)).getListView());
        row.performClick();
        d.page(2).getView().findViewById(R.id.btnDeleteSelectedPrefixes).performClick();
        assertEquals("+44;0900;", names(d));

        d.tap(R.id.btnDone);
        assertTrue(d.page(2) instanceof IncludeNumbersFragment);
        // The saved string is compared literally, in the same form that the excluded test seeds
        // and the editor parses back.
        assertEquals("|,|##+44|,|##0900", PreferenceManager.getDefaultSharedPreferences(d.activity).getString("pref_included_prefixes", null));

        d.tapRow(2, "pref_include_prefix_list");
        assertEquals("+44;0900;", names(d));
    }

    @Test
    public void excludedPrefixesDeleteAllStoresAnEmptyList() {
        // Seeded before the activity is built so the editor loads two entries on open.
        PreferenceManager.getDefaultSharedPreferences(Driver.app()).edit().putString("pref_excluded_prefixes", "|,|##12|,|##34").commit();
        Driver d = openPrefixes("exclude");
        assertEquals("12;34;", names(d));
        d.page(2).getView().findViewById(R.id.btnDeleteAllPrefixes).performClick();
        assertEquals("", names(d));
        d.tap(R.id.btnDone);
        assertTrue(d.page(2) instanceof ExcludeNumbersFragment);
        // Deleting all stores an empty string rather than removing the key, since otherwise the
        // null default would come back.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(d.activity).getString("pref_excluded_prefixes", null));
    }
}
