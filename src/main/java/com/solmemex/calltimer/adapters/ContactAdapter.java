/*
 * Backs a list of CheckableEntry rows drawn as checkboxes, each showing the entry's name and kept
 * in step with its checked flag. The adapter works on the very list it was built with, so ticking
 * a box writes straight into that list. Callers read the outcome through getSelected or
 * hasChecked. selectContacts marks the entries that match a given list, then resorts the list and
 * redraws.
 */
package com.solmemex.calltimer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solmemex.calltimer.R;
import com.solmemex.calltimer.model.CheckableItem;
import com.solmemex.calltimer.model.CheckableEntry;

import java.util.ArrayList;
import java.util.Collections;

public class ContactAdapter extends ArrayAdapter {
    /**
     * The same list is handed to the ArrayAdapter superclass, so every read, flag change and
     * reorder here acts on it.
     */
    private ArrayList<CheckableEntry> contacts;
    private Context context;

    public ContactAdapter(Context context, int resource, ArrayList<CheckableEntry> objects) {
        super(context, resource, objects);
        this.contacts = objects;
        this.context = context;

    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return getContact(i);
    }

    /**
     * The id is just the row position, so it changes whenever selectContacts reorders the list.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    public CheckableEntry getContact(int position) {
        return contacts.get(position);
    }

    public ArrayList<CheckableItem> getSelected() {
        ArrayList<CheckableItem> selectedContacts = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).checked) {
                selectedContacts.add(contacts.get(i));
            }
        }
        return selectedContacts;
    }

    /**
     * For each wanted entry, the first contact with an equal description is checked and moved to
     * the front, and the break stops there, so later duplicates stay unchecked. The final order
     * comes from CheckableEntry's own ordering in the sort. A wanted entry with no match is
     * ignored, and nothing is unchecked here.
     */
    public void selectContacts(ArrayList<CheckableEntry> selectedContacts) {
        for (int i = 0; i < selectedContacts.size(); i++) {
            for (int j = 0; j < contacts.size(); j++) {
                if (selectedContacts.get(i).description.equals(contacts.get(j).description)) {
                    CheckableEntry contact = this.contacts.get(j);
                    contact.checked = true;
                    this.contacts.remove(j);
                    this.contacts.add(0,contact);
                    break;
                }
            }
        }
        Collections.sort(contacts);
        notifyDataSetChanged();
    }

    public boolean hasChecked() {
        boolean checked = false;
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).checked) {
                checked = true;
                break;
            }
        }
        return checked;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.contact_list_item, parent, false);
        }
        // The old listener is removed before setChecked so that filling a recycled row does not
        // write its new state into the entry the row showed before.
        CheckableEntry item = contacts.get(position);
        ((CheckBox) rowView.findViewById(R.id.checkBox)).setOnCheckedChangeListener(null);
        if (item.checked) {
            ((CheckBox) rowView.findViewById(R.id.checkBox)).setChecked(true);
        } else {
            ((CheckBox) rowView.findViewById(R.id.checkBox)).setChecked(false);
        }
        // The listener finds its entry through this position tag, which is set again on every bind
        // because row views are reused.
        rowView.findViewById(R.id.checkBox).setTag(position);

        ((CheckBox) rowView.findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                contacts.get(Integer.parseInt(compoundButton.getTag().toString())).checked = b;
            }
        });

        ((CheckBox) rowView.findViewById(R.id.checkBox)).setText(item.name);

        return rowView;
    }
}
