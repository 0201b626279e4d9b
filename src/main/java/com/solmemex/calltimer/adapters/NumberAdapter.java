/*
 * Holds number strings as NamedItem rows with a selected flag and draws them as checkboxes in the
 * contact row layout. Ticking a box writes into the shared list, and removeChecked then drops the
 * selected rows. addNumber appends only names not already present, and serialize flattens all
 * names into one string.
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
import com.solmemex.calltimer.model.NamedItem;

import java.util.ArrayList;

public class NumberAdapter extends ArrayAdapter {
    private ArrayList<NamedItem> numbers;
    private Context context;

    public NumberAdapter(Context context, int resource, ArrayList<NamedItem> objects) {
        super(context, resource, objects);
        this.numbers = objects;
        this.context = context;
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int i) {
        return getNumber(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public NamedItem getNumber(int position) {
        return numbers.get(position);
    }

    /**
     * Walks from the end so that removing an item does not shift indices still to be visited; a
     * forward loop would skip the item after each removal.
     */
    public void removeChecked() {
        for (int i = numbers.size() - 1; i >= 0; i--) {
            if (numbers.get(i).selected) {
                numbers.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The match is exact string equality, so "123" and " 123" count as different numbers; the view
     * is refreshed only when an item is actually added.
     */
    public void addNumber(String number) {
        boolean exist = false;
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i).name.equals(number)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            NamedItem numberItem = new NamedItem();
            numberItem.name = number;
            numbers.add(numberItem);
            notifyDataSetChanged();
        }
    }

    public void removeAllNumbers() {
        numbers.clear();
        notifyDataSetChanged();
    }

    /**
     * Each name is prefixed with the separator, so names a and b give "|,|##a|,|##b", and an empty
     * list gives an empty result.
     */
    public String serialize() {
        String tmp = "";
        for (int i = 0; i < numbers.size(); i++) {
            tmp += "|,|##" + numbers.get(i).name;
        }
        return tmp;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.contact_list_item, parent, false);
        }


        // Clearing the listener before setChecked keeps a reused row from writing its new state
        // into the item it showed before; the position tag then points the new listener at the
        // right item.
        NamedItem item = numbers.get(position);
        ((CheckBox) rowView.findViewById(R.id.checkBox)).setOnCheckedChangeListener(null);
        if (item.selected) {
            ((CheckBox) rowView.findViewById(R.id.checkBox)).setChecked(true);
        } else {
            ((CheckBox) rowView.findViewById(R.id.checkBox)).setChecked(false);
        }
        rowView.findViewById(R.id.checkBox).setTag(position);

        ((CheckBox) rowView.findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    numbers.get(Integer.parseInt(compoundButton.getTag().toString())).selected = true;
                } else {
                    numbers.get(Integer.parseInt(compoundButton.getTag().toString())).selected = false;
                }
            }
        });

        ((CheckBox) rowView.findViewById(R.id.checkBox)).setText(item.name);

        return rowView;
    }
}
