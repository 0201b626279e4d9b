/*
 * Shows CheckableItem options in a RecyclerView, each row a label with a checkbox. A tap anywhere
 * on the row container flips that item's checked flag in the shared list and redraws only that
 * row. getSelectedOptions collects the checked items afterwards.
 */
package com.solmemex.calltimer.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solmemex.calltimer.R;
import com.solmemex.calltimer.model.CheckableItem;

import java.util.ArrayList;

public class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<CheckableItem> options;

    public OptionAdapter(ArrayList<CheckableItem> options) {
        this.options = options;
    }

    /**
     * Returns a new list holding the same item objects in list order; it is empty when nothing is
     * checked.
     */
    public ArrayList<CheckableItem> getSelectedOptions() {
        ArrayList<CheckableItem> selectedOptions = new ArrayList<>();
        for (CheckableItem option :
                options) {
            if (option.isChecked()) {
                selectedOptions.add(option);
            }
        }
        return selectedOptions;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_option_dialog_list_item, parent, false);
        return new OptionViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CheckableItem option = options.get(position);
        OptionViewHolder vh = (OptionViewHolder) holder;
        // The click handler reads the position back from this tag, which is set afresh each time
        // the reused holder is bound.
        vh.container.setTag(position);
        vh.checkBox.setChecked(option.isChecked());
        vh.label.setText(option.getName());
        vh.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                CheckableItem option = options.get(pos);
                // The checkbox only mirrors the flag: notifyItemChanged rebinds the row, and the
                // rebind sets the box from isChecked.
                option.setChecked(!option.isChecked());
                options.set(pos, option);
                notifyItemChanged(pos);
            }
        });
    }

    /**
     * Caches the row's container, label and checkbox so that binding need not search the layout
     * each time.
     */
    private class OptionViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView label;
        CheckBox checkBox;

        OptionViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.ll_option);
            label = (TextView) itemView.findViewById(R.id.txt_option);
            checkBox = (CheckBox) itemView.findViewById(R.id.chk_option);

        }
    }
}
