/*
 * Saves the contacts picked for the included list as one preference string of numbers joined by
 * "|,|##", checked first against the stored excluded string. saveSelection pulls the clashing
 * contacts out of the checked ones and saves at once if there are none; otherwise a dialog asks,
 * and onItemsLoaded rebuilds the list and trims the excluded string. Every path ends in
 * saveContacts, which writes the preference, hides the keyboard and notifies the listener.
 * getCheckedContacts reads the stored string back into entries.
 */
package com.solmemex.calltimer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.solmemex.calltimer.R;
import com.solmemex.calltimer.adapters.ContactAdapter;
import com.solmemex.calltimer.fragment.dialog.ContactOverwriteDialog;
import com.solmemex.calltimer.model.CheckableEntry;
import com.solmemex.calltimer.model.CheckableItem;
import com.solmemex.calltimer.model.ItemsListener;

import java.util.ArrayList;

/**
 * Contact picker for the included-contacts list. A contact also on the excluded list is only added
 * after the user confirms in ContactOverwriteDialog, whose choice comes back through
 * onItemsLoaded.
 */
public class IncludedContactsFragment extends ContactListFragment implements ItemsListener {

    /**
     * Joins descriptions with "|,|##", with no leading or trailing separator: "111" and "222" give
     * "111|,|##222". An empty list stores "". Then hides the keyboard and notifies the host.
     */
    private void saveContacts(final ArrayList<CheckableItem> contacts) {

        String result = "";

        for (int i = 0; i < contacts.size(); i++) {

            // If the first descriptions are empty, result stays empty, so the next non-empty
            // description starts the string with no separator before it.
            if (result.length() > 0) {
                result += "|,|##" + ((CheckableEntry) contacts.get(i)).description;
            } else {
                result = ((CheckableEntry) contacts.get(i)).description;
            }
        }

        // apply writes to disk later but updates the in-memory preferences at once, so later reads
        // in this process see the new list.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.edit().putString(getString(R.string.pref_included_contacts), result).apply();

        // getCurrentFocus is null when no view has focus, and the keyboard is then left alone.
        View view = getActivity().getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if(listener != null) {
            listener.onMessage(IncludedContactsFragment.class.getName());
        }
    }

    /**
     * Moves contacts that match a stored excluded entry out of includedContacts into the result,
     * so the caller's list is changed in place.
     */
    private ArrayList<CheckableItem> extractExcludedContacts(ArrayList<CheckableItem> includedContacts) {

        ArrayList<CheckableItem> result = new ArrayList<>();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String excludedContacts = preferences.getString(getString(R.string.pref_excluded_contacts),"");

        // An empty stored string would split into one empty piece, so it is skipped and no contact
        // is extracted.
        if(excludedContacts.length() > 0) {

            // The pipes are escaped because | means alternation in a regex, so
            // "5550002|,|##5550009" splits into "5550002" and "5550009".
            String[] excludedItems = excludedContacts.split("\\|,\\|##");

            for(String anExcludedItem : excludedItems) {

                // Walks backwards so removing index i does not shift entries not yet visited. The
                // break means each excluded entry takes at most one contact.
                for(int i = includedContacts.size() - 1; i >= 0; i--) {

                    // PhoneNumberUtils.compare matches numbers loosely, so differently formatted
                    // forms of one number count as equal.
                    if(PhoneNumberUtils.compare(((CheckableEntry) includedContacts.get(i)).description, anExcludedItem)) {

                        result.add(includedContacts.get(i));

                        includedContacts.remove(i);

                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Keeps the checked contacts that match no stored excluded entry. The input list itself is not
     * changed.
     */
    private ArrayList<CheckableItem> filterExcludedContacts(ArrayList<CheckableItem> checkedContacts) {

        ArrayList<CheckableItem> result = new ArrayList<>();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String excludedContactList = preferences.getString(getString(R.string.pref_excluded_contacts),"");

        // With no excluded string stored, the result stays empty. The only caller is
        // onItemsLoaded, which runs after a clash with a stored excluded entry.
        if(excludedContactList.length() > 0) {

            String[] excludedItems = excludedContactList.split("\\|,\\|##");

            for(CheckableItem anItem : checkedContacts) {

                boolean isExcluded = false;

                for(String anExcludedItem : excludedItems) {

                    if(PhoneNumberUtils.compare(((CheckableEntry) anItem).description, anExcludedItem)) {
                        isExcluded = true;
                        break;
                    }
                }

                if(isExcluded == false) {
                    result.add(anItem);
                }
            }
        }

        return result;
    }

    /**
     * Called with the excluded contacts the user chose to include anyway. Saves the
     * non-conflicting checked contacts plus these, and removes these from the excluded list so
     * they are no longer on both lists.
     */
    @Override
    public void onItemsLoaded(final ArrayList<CheckableItem> selectedContacts) {

        ContactAdapter adapter = (ContactAdapter)getListView().getAdapter();

        // Clashing contacts the user left unchosen are dropped here, and the chosen ones come back
        // only through the append below.
        ArrayList<CheckableItem> filteredContacts = filterExcludedContacts(adapter.getSelected());

        // Chosen contacts go after the others. With 5550001 and 5550002 checked and only 5550002
        // clashing and chosen, "5550001|,|##5550002" is stored.
        filteredContacts.addAll(selectedContacts);

        // With nothing chosen, the excluded list is left untouched and only the non-clashing
        // contacts are saved.
        if(selectedContacts.size() > 0) {

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String excludedContactList = preferences.getString(getString(R.string.pref_excluded_contacts), "");
            String newExcludedContactList = "";

            // Surviving entries keep their stored order: an excluded string of
            // "5550002|,|##5550009" with 5550002 chosen leaves "5550009".
            if (excludedContactList.length() > 0) {

                // Drop the contacts that are now included from the excluded list
                String[] excluded = excludedContactList.split("\\|,\\|##");

                for (String anItem : excluded) {

                    boolean matchFound = false;

                    for (CheckableItem anEntry : selectedContacts) {

                        if (PhoneNumberUtils.compare(((CheckableEntry) anEntry).description, anItem)) {
                            matchFound = true;
                            break;
                        }
                    }

                    if (!matchFound) {
                        if (newExcludedContactList.length() == 0) {
                            newExcludedContactList = anItem;
                        }
                        else {
                            newExcludedContactList += "|,|##" + anItem;
                        }
                    }
                }

                // Written only when an excluded list was stored. If every entry was chosen, "" is
                // stored.
                preferences.edit().putString(getString(R.string.pref_excluded_contacts), newExcludedContactList).apply();
            }
        }

        // This runs in every case, so OK in the dialog always ends in a save.
        saveContacts(filteredContacts);
    }

    /**
     * Rebuilds entries from the stored included list; here an empty piece still becomes an entry.
     */
    @Override
    ArrayList<CheckableEntry> getCheckedContacts() {

        // Each entry carries only a description, which holds the stored number.
        ArrayList<CheckableEntry> result = new ArrayList<>();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String includedContactList = preferences.getString(getString(R.string.pref_included_contacts),"");

        if(includedContactList.length() > 0) {

            // The string "5550003|,|##5550002" gives two entries in stored order, and an empty
            // stored string gives an empty list.
            String[] includeContacts = includedContactList.split("\\|,\\|##");

            for(String anItem : includeContacts) {

                CheckableEntry newEntry = new CheckableEntry();
                newEntry.description = anItem.replace("\\|,\\|##","");
                result.add(newEntry);
            }
        }

        return result;
    }

    /**
     * With nothing checked, an empty list is stored. Otherwise, contacts
     * clashing with the excluded list go to the dialog, and if none clash the checked ones are
     * saved directly.
     */
    public void saveSelection() {

         if(((ContactAdapter)getListView().getAdapter()).hasChecked() == true) {

            ArrayList<CheckableItem> includedContacts = ((ContactAdapter)getListView().getAdapter()).getSelected();
            // This call removes the clashing contacts from includedContacts in place, so
            // afterwards that list holds only the non-clashing ones.
            ArrayList<CheckableItem> excludedContacts = extractExcludedContacts(includedContacts);

            if(excludedContacts.size() == 0) {
                // With no clash, every checked contact is saved and the excluded list is not
                // touched.
                saveContacts(includedContacts);
            }
            else {
                // This fragment is passed as the ItemsListener, so the dialog's result finishes
                // the save in onItemsLoaded.
                ContactOverwriteDialog dialog = ContactOverwriteDialog.newInstance(getString(R.string.textContactsExcludedOverwrite), excludedContacts, this);
                dialog.show(getFragmentManager(), ContactOverwriteDialog.class.getName());
            }
         } else {
             // With nothing checked, saveContacts stores "", which clears the included list.
             saveContacts(new ArrayList<CheckableItem>());
         }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.contact_list, container, false);
    }
}
