/*
 * Robolectric tests of the included and excluded contact pickers on the contacts tab. A fake
 * ContactsContract provider serves the phone's contacts, and openPicker fills it and opens a
 * picker. runLoader runs the LoaderService that the picker started, load hands that result back to
 * the activity, and shown and check read and tick the picker's rows. The tests cover a denied
 * permission and a retry, the order and checking of listed contacts, saving on Done, the overwrite
 * dialog that moves contacts between the two lists, and an empty contact book.
 */
package com.solmemex.calltimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.solmemex.calltimer.adapters.ContactAdapter;
import com.solmemex.calltimer.fragment.ContactFilterFragment;
import com.solmemex.calltimer.fragment.IncludedContactsFragment;
import com.solmemex.calltimer.fragment.ExcludeNumbersFragment;
import com.solmemex.calltimer.fragment.IncludeNumbersFragment;
import com.solmemex.calltimer.fragment.dialog.ContactOverwriteDialog;
import com.solmemex.calltimer.model.CheckableEntry;
import com.solmemex.calltimer.services.LoaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

    /** The phone's contacts: name and number rows, in the provider's sort order. */
    public static class Contacts extends Driver.Rows {
        /**
         * The field is static so the provider instance Robolectric builds reads the rows the test
         * set.
         */
        static String[][] rows = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.length; i++) {
                // Values fill the projection's columns by position: the row index as id, then the
                // name, then the number. Selection and sort order are ignored.
                cursor.addRow(new Object[]{i, rows[i][0], rows[i][1]});
            }
            return cursor;
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Driver.app());
    }

    /** Runs the LoaderService that the picker started and hands its result back as the platform does. */
    static Intent runLoader(Driver d) throws Exception {
        // The picker's startService call is recorded rather than run, so its intent is taken from
        // the shadow application.
        Intent started = Driver.shadowApp().getNextStartedService();
        assertEquals(LoaderService.class.getName(), started.getComponent().getClassName());
        // The service reports through this PendingIntent. Its request code 1 matches the code load
        // passes to onActivityResult.
        started.putExtra("pending_result", PendingIntent.getActivity(d.activity, 1, new Intent(), 0));
        LoaderService service = Robolectric.buildService(LoaderService.class, started).create().get();
        Method handle = LoaderService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent is protected, so reflection calls it directly, and the load runs
        // synchronously on the test thread.
        handle.invoke(service, started);
        // Sending the PendingIntent is recorded as a started activity, whose intent carries the
        // loader's extras.
        return Driver.shadowApp().getNextStartedActivity();
    }

    static Driver openPicker(String side, String row, String... contacts) throws Exception {
        // contacts is read as name, number pairs and must have an even length, or contacts[i + 1]
        // runs past the end.
        Contacts.rows = new String[contacts.length / 2][];
        for (int i = 0; i < contacts.length; i += 2) {
            Contacts.rows[i / 2] = new String[]{contacts[i], contacts[i + 1]};
        }
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Granting READ_CONTACTS up front lets the picker load without asking.
        Driver.shadowApp().grantPermissions(Manifest.permission.READ_CONTACTS);
        Driver d = new Driver();
        d.selectTab(2);
        d.tapRow(2, "pref_contact_settings");
        d.tapRow(2, "pref_" + side + "_contacts");
        d.tapRow(2, row);
        return d;
    }

    static Intent load(Driver d) throws Exception {
        Intent result = runLoader(d);
        // Delivers the loader's intent as the result for request code 1, then resumes the
        // activity.
        shadowOf(d.activity).callOnActivityResult(1, Activity.RESULT_OK, result);
        d.resume();
        return result;
    }

    private static ListView list(Driver d) {
        return ((ListFragment) d.page(2)).getListView();
    }

    private static String shown(Driver d) {
        StringBuilder shown = new StringBuilder();
        ContactAdapter adapter = (ContactAdapter) list(d).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A leading "+" marks a checked contact, as in "+Cid;Amy;Bob;".
            shown.append(adapter.getContact(i).checked ? "+" : "").append(adapter.getContact(i).name).append(';');
        }
        return shown.toString();
    }

    /**
     * The row view the adapter builds is itself the CheckBox, so clicking it toggles that contact.
     */
    private static void check(Driver d, int position) {
        ((CheckBox) list(d).getAdapter().getView(position, null, list(d))).performClick();
    }

    @Test
    public void includedPickerListsContactsWithStoredOnesFirstAndSavesOnDone() throws Exception {
        prefs().edit().putString("pref_included_contacts", "5550003").commit();
        Driver d = openPicker("include", "pref_include_contacts_list",
                "Amy", "5550001", "Amy", "555-0001", "Bob", "5550002", "Cid", "5550003");
        load(d);
        assertTrue(d.page(2) instanceof IncludedContactsFragment);
        assertEquals(View.GONE, d.page(2).getView().findViewById(R.id.fl_progress).getVisibility());
        // Four provider rows give three entries. The two Amy rows, whose numbers differ only in
        // formatting, show once, and the stored 5550003 puts Cid first and checked.
        assertEquals("+Cid;Amy;Bob;", shown(d));

        // Checking Bob at position 2 appends 5550002 after the stored 5550003.
        check(d, 2);
        d.tap(R.id.btnDone);
        assertTrue(d.page(2) instanceof IncludeNumbersFragment);
        assertEquals("5550003|,|##5550002", prefs().getString("pref_included_contacts", null));
    }

    @Test
    public void withoutPermissionItAsksAndADenialShowsTheRationaleWhoseSecondChoiceStepsBack() {
        Driver d = new Driver();
        d.selectTab(2);
        d.tapRow(2, "pref_contact_settings");
        d.tapRow(2, "pref_exclude_contacts");
        d.tapRow(2, "pref_exclude_contact_list");
        // Robolectric records the permission request as an activity started for result, here with
        // code 121.
        assertEquals(121, shadowOf(d.activity).getNextStartedActivityForResult().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED.
        d.page(2).onRequestPermissionsResult(121, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{-1});
        d.resume();
        // The rationale popup's second button leads back to the exclude-numbers page.
        d.tapInPopup(R.id.btn_options_b);
        assertTrue(d.page(2) instanceof ExcludeNumbersFragment);
    }

    @Test
    public void retryOnTheRationaleAsksAgainAndAGrantLoadsTheContacts() throws Exception {
        Contacts.rows = new String[][]{{"Amy", "5550001"}};
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Driver d = new Driver();
        d.selectTab(2);
        d.tapRow(2, "pref_contact_settings");
        d.tapRow(2, "pref_include_contacts");
        d.tapRow(2, "pref_include_contacts_list");
        // The first answer denies with -1, the rationale's first button asks again, and the second
        // answer grants with 0, so the loader runs.
        d.answerPermissions(-1);
        d.tapInPopup(R.id.btn_options_a);
        d.answerPermissions(0);
        load(d);
        assertEquals("Amy;", shown(d));
    }

    @Test
    public void excludedPickerAsksBeforeMovingIncludedContactsAndMovesTheCheckedOnes() throws Exception {
        prefs().edit().putString("pref_included_contacts", "5550001|,|##5550002").commit();
        Driver d = openPicker("exclude", "pref_exclude_contact_list",
                "Amy", "5550001", "Bob", "5550002", "Cid", "5550003");
        load(d);
        assertTrue(d.page(2) instanceof ContactFilterFragment);
        check(d, 0);
        check(d, 1);
        check(d, 2);
        d.tap(R.id.btnDone);

        DialogFragment overwrite = (DialogFragment) d.activity.getFragmentManager().findFragmentByTag(ContactOverwriteDialog.class.getName());
        AlertDialog dialog = (AlertDialog) overwrite.getDialog();
        RecyclerView options = Driver.find(dialog.getWindow().getDecorView(), RecyclerView.class);
        // Of the three checked contacts, only the two already on the included list, 5550001 and
        // 5550002, are offered.
        assertEquals(2, options.getAdapter().getItemCount());
        // A RecyclerView makes no child views until it is measured and laid out, so without these
        // calls getChildAt would find nothing.
        options.measure(0, 0);
        options.layout(0, 0, 400, 400);
        options.getChildAt(1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle();

        // After the second option is tapped and OK is pressed, 5550001 leaves the included list
        // and joins the excluded list behind the new 5550003, while 5550002 stays included.
        assertEquals("5550003|,|##5550001", prefs().getString("pref_excluded_contacts", null));
        assertEquals("5550002", prefs().getString("pref_included_contacts", null));
        assertTrue(d.page(2) instanceof ExcludeNumbersFragment);
    }

    @Test
    public void includedPickerMovesConfirmedContactsOffTheExcludedList() throws Exception {
        prefs().edit().putString("pref_excluded_contacts", "5550002|,|##5550009").commit();
        Driver d = openPicker("include", "pref_include_contacts_list", "Amy", "5550001", "Bob", "5550002");
        load(d);
        check(d, 0);
        check(d, 1);
        d.tap(R.id.btnDone);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) d.activity.getFragmentManager()
                .findFragmentByTag(ContactOverwriteDialog.class.getName())).getDialog();
        // Of 5550001 and 5550002, only 5550002 is on the excluded list, so the dialog offers one
        // contact.
        assertEquals(1, Driver.find(dialog.getWindow().getDecorView(), RecyclerView.class).getAdapter().getItemCount());
        // OK with no tap still moves 5550002: it is appended after 5550001 on the included list
        // and dropped from the excluded list, which leaves 5550009.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle();
        assertEquals("5550001|,|##5550002", prefs().getString("pref_included_contacts", null));
        assertEquals("5550009", prefs().getString("pref_excluded_contacts", null));
    }

    @Test
    public void loaderWarnsWhenThereAreNoContacts() throws Exception {
        Driver d = openPicker("include", "pref_include_contacts_list");
        Intent result = load(d);
        // With no contacts, the loader replies with a Result of "warning" and no contacts extra,
        // and the list stays empty.
        assertEquals("warning", result.getStringExtra("Result"));
        assertFalse(result.hasExtra("contacts"));
        assertEquals("", shown(d));
    }

    @Test
    public void selectContactsChecksExactNumbersAndSortsCheckedFirstByName() {
        java.util.ArrayList<CheckableEntry> all = new java.util.ArrayList<>();
        for (String[] contact : new String[][]{{"bob", "2"}, {"Zed", "3"}, {"Amy", "1"}, {"cid", "4"}}) {
            CheckableEntry entry = new CheckableEntry();
            entry.name = contact[0];
            entry.description = contact[1];
            all.add(entry);
        }
        java.util.ArrayList<CheckableEntry> stored = new java.util.ArrayList<>();
        // The stored 4 and 3 equal the numbers of cid and Zed, 9 matches nobody, and two contacts
        // end up selected.
        for (String number : new String[]{"4", "3", "+3", "9"}) {
            CheckableEntry entry = new CheckableEntry();
            entry.description = number;
            stored.add(entry);
        }
        ContactAdapter adapter = new ContactAdapter(Driver.app(), R.layout.contact_list_item, all);
        adapter.selectContacts(stored);
        StringBuilder order = new StringBuilder();
        for (CheckableEntry entry : all) {
            order.append(entry.checked ? "+" : "").append(entry.name).append(';');
        }
        // selectContacts reorders the given list in place, checked first and then by name ignoring
        // case, so cid comes before Zed and Amy before bob.
        assertEquals("+cid;+Zed;Amy;bob;", order.toString());
        assertEquals(2, adapter.getSelected().size());
    }
}
