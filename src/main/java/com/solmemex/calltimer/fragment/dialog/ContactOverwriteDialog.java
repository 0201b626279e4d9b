/*
 * A dialog fragment that lists items in a RecyclerView below a message and passes the selection to
 * an ItemsListener when OK is pressed. newInstance puts the message, the items and the listener
 * into fields, and onCreateDialog builds the adapter and the AlertDialog from those fields, so
 * instances are made through newInstance.
 */
package com.solmemex.calltimer.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.solmemex.calltimer.adapters.OptionAdapter;
import com.solmemex.calltimer.model.CheckableItem;
import com.solmemex.calltimer.model.ItemsListener;

import java.util.ArrayList;

/**
 * Shows a message over a checkable list of items; OK hands the checked ones to the listener.
 */
public class ContactOverwriteDialog extends DialogFragment {
    private String message;
    private ArrayList<CheckableItem> items;
    private ItemsListener listener;

    public static ContactOverwriteDialog newInstance(String message, ArrayList<CheckableItem> items, ItemsListener listener) {
        ContactOverwriteDialog dialog = new ContactOverwriteDialog();
        dialog.message = message;
        // The field refers to the caller's list, and no copy is made here.
        dialog.items = items;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final OptionAdapter adapter = new OptionAdapter(items);
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only the OK button reports. Dismissing the dialog any other way calls no
                        // listener method, so IncludedContactsFragment saves nothing in that case.
                        listener.onItemsLoaded(adapter.getSelectedOptions());
                    }
                })
                .create();
    }
}
