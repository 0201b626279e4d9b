/*
 * Lets the user pick contacts to exclude and stores their numbers in one preference string joined
 * by "|,|##", which getCheckedContacts splits again so the inherited list can preselect them.
 * saveSelection reads the adapter's checked contacts, and any whose number matches the separately
 * stored included list is held back and offered in ContactOverwriteDialog. This fragment is passed
 * to that dialog as its ItemsListener, and onItemsLoaded takes the contacts handed back. Both
 * paths end in saveExcludedContacts, which writes the string, hides the keyboard and tells the
 * host through the class name.
 */
package com.solmemex.calltimer.fragment;

import android.content.Context;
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

public class ContactFilterFragment extends ContactListFragment implements ItemsListener
    {
    /**
     * Joins descriptions in list order, so [A, B, C] becomes "A|,|##B|,|##C". An empty list stores
     * an empty string, which getCheckedContacts reads as nothing excluded. Every item must be a
     * CheckableEntry or the cast fails.
     */
    private void saveExcludedContacts(ArrayList<CheckableItem> contacts)
        {
        String numbers = "";
        for (int i = 0; i < contacts.size(); i++)
            {
            if (numbers.length() > 0)
                numbers += "|,|##" + ((CheckableEntry) contacts.get(i)).description;
            else
                numbers = ((CheckableEntry) contacts.get(i)).description;
            }
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new string, so reads right after this see it.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_excluded_contacts), numbers).apply();

        // Hiding the soft keyboard needs the focused view's window token; with no focused view the
        // step is skipped.
        View view = this.getActivity().getCurrentFocus();
        if (view != null)
            {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        // The host learns from the class name that the exclusion list was saved; listener is null
        // after onDetach, and then nobody is told.
        if (listener != null)
            listener.onMessage(ContactFilterFragment.class.getName());
        }

    /**
     * Moves the contacts whose numbers match a stored included number out of the caller's list and
     * into the result, so the caller's list is changed. PhoneNumberUtils.compare matches numbers
     * that differ only in formatting. For each stored number the scan runs from the end and stops
     * at the first hit, so one stored number moves at most one contact, and further contacts with
     * that number stay behind.
     */
    private ArrayList<CheckableItem> extractIncludedContacts(ArrayList<CheckableItem> contacts)
        {
        ArrayList<CheckableItem> extractedContacts = new ArrayList<CheckableItem>();

        String persons = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_included_contacts), "");
        if (persons.length() > 0)
            {
            // split takes a regular expression, so the pipes are escaped to match the literal
            // separator the save methods write.
            String[] included = persons.split("\\|,\\|##");

            for (String number : included)
                {

                for (int i = contacts.size() - 1; i >= 0; i--)
                    {
                    if (PhoneNumberUtils.compare(((CheckableEntry) contacts.get(i)).description, number))
                        {
                        extractedContacts.add(contacts.get(i));
                        contacts.remove(i);
                        break;
                        }

                    }
                }
            }
        return extractedContacts;
        }

    /**
     * Returns the contacts whose numbers match none of the stored included numbers, without
     * changing the input list.
     */
    private ArrayList<CheckableItem> filterIncludedContacts(ArrayList<CheckableItem> contacts)
        {
        String persons = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_included_contacts), "");
        ArrayList<CheckableItem> filteredList = new ArrayList<CheckableItem>();
        if (persons.length() > 0)
            {
            String[] included = persons.split("\\|,\\|##");
            for (CheckableItem person : contacts)
                {
                boolean contains = false;
                for (String number : included)
                    {
                    if (PhoneNumberUtils.compare(((CheckableEntry) person).description, number))
                        {
                        contains = true;
                        break;
                        }
                    }
                if (!contains)
                    filteredList.add(person);
                }
            }
        return filteredList;
        }

    /**
     * Receives the contacts the user agreed to move off the included list. Example: A, B and C are
     * checked, the included string is "B|,|##D", and contacts is [B]. Filtering gives [A, C] and
     * adding gives [A, C, B]. The included string is rewritten as "D", and "A|,|##C|,|##B" is
     * saved as excluded.
     */
    public void onItemsLoaded(ArrayList<CheckableItem> contacts)
        {

        ArrayList<CheckableItem> allExcludedContacts = filterIncludedContacts(((ContactAdapter) getListView().getAdapter()).getSelected());

        allExcludedContacts.addAll(contacts);

        if (contacts.size() > 0)
            {
            // Each confirmed contact is removed from the included list so that no number stays on
            // both lists; stored numbers that match none of them are rejoined in their original
            // order.
            String savedIncluded = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_included_contacts), "");

            if (savedIncluded.length() > 0)
                {
                String[] savedIncludedPersons = savedIncluded.split("\\|,\\|##");
                String newSavedIncludedPersons = "";
                for (String savedIncludedPerson : savedIncludedPersons)
                    {
                    boolean found = false;
                    for (CheckableItem contact : contacts)
                        {
                        if (PhoneNumberUtils.compare(((CheckableEntry) contact).description, savedIncludedPerson))
                            {
                            found = true;
                            break;
                            }
                        }
                    if (!found)
                        {
                        if (newSavedIncludedPersons.length() == 0)
                            newSavedIncludedPersons += savedIncludedPerson;
                        else
                            newSavedIncludedPersons += "|,|##" + savedIncludedPerson;
                        }
                    }
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_included_contacts), newSavedIncludedPersons).apply();
                }
            }
        // The excluded list is saved even when contacts is empty.
        saveExcludedContacts(allExcludedContacts);
        }

    /**
     * Rebuilds entries that carry only a description from the stored excluded string, for the
     * inherited showContacts to preselect; an empty string yields an empty list.
     */
    ArrayList<CheckableEntry> getCheckedContacts()
        {
        ArrayList<CheckableEntry> checked = new ArrayList<CheckableEntry>();
        String excludedNumbers = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_excluded_contacts), "");
        if (excludedNumbers.length() > 0)
            {
            for (String s : excludedNumbers.split("\\|,\\|##"))
                {
                CheckableEntry contact = new CheckableEntry();
                contact.description = s.replace("\\|,\\|##", "");
                checked.add(contact);
                }
            }
        return checked;
        }

    /**
     * Example: A and B are checked and only B is stored as included. Extraction takes B out of the
     * list and the dialog is shown for [B]. With no match, the checked list is saved at once.
     */
    public void saveSelection()
        {

        if (((ContactAdapter) getListView().getAdapter()).hasChecked())
            {
            ArrayList<CheckableItem> allExcludedContacts = ((ContactAdapter) getListView().getAdapter()).getSelected();

            ArrayList<CheckableItem> includedContactsToBeMoved = extractIncludedContacts(allExcludedContacts);
            if (includedContactsToBeMoved.size() == 0)
                saveExcludedContacts(allExcludedContacts);
            else
                {
                //ask before moving contacts from the included list
                ContactOverwriteDialog.newInstance(getString(R.string.textContactsExcludedOverwrite), includedContactsToBeMoved, this).show(getFragmentManager(), ContactOverwriteDialog.class.getName());
                }
            }

        else //nothing checked: clear the excluded list
            {
            saveExcludedContacts(new ArrayList<CheckableItem>());
            }
        }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
        {
        super.onActivityCreated(savedInstanceState);
        // loadContacts uses getActivity() for the permission check and the service start, and both
        // are available once the activity is created.
        loadContacts();
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        // ListFragment's getListView needs this layout to hold a ListView with id
        // android.R.id.list, and the inherited code also toggles its fl_progress view.
        return inflater.inflate(R.layout.contact_list, container, false);
        }
    }
