/*
 * Lets the user edit the list of excluded number prefixes, kept as one string in the default
 * shared preferences under the pref_excluded_prefixes key. onViewCreated turns that string into
 * NamedItem entries and places them in a NumberAdapter. The add, delete-selected and delete-all
 * buttons change only the adapter. Nothing is stored until saveExcludedPrefixes serializes the
 * adapter, writes the result, hides the keyboard and notifies the host, which must implement
 * MessageListener.
 */
package com.solmemex.calltimer.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solmemex.calltimer.R;
import com.solmemex.calltimer.adapters.NumberAdapter;
import com.solmemex.calltimer.model.MessageListener;
import com.solmemex.calltimer.model.NamedItem;

import java.util.ArrayList;

public class PrefixExcludedFragment extends ListFragment {

    private MessageListener listener;

    public PrefixExcludedFragment() {
    }

    /**
     * Splits on the literal sequence "|,|##", with the pipes escaped for the regex, and skips
     * empty pieces; for example "12|,|##345" gives the items "12" and "345", and an empty or
     * missing value gives an empty list.
     */
    private final ArrayList<NamedItem> loadExcludedPrefixes() {

        ArrayList<NamedItem> prefixList = new ArrayList<>();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefixListValue = preferences.getString(getString(R.string.pref_excluded_prefixes),"");

        if(prefixListValue.length() > 0) {

            String[] result = prefixListValue.split("\\|,\\|##");

            for(String anItem : result) {

                if(anItem.length() > 0) {

                    NamedItem newItem = new NamedItem();
                    newItem.name = anItem.replace("\\|,\\|##","");
                    prefixList.add(newItem);
                }
            }
        }

        return prefixList;
    }

    /**
     * Reads the adapter from the list view, so it works only after onViewCreated has installed a
     * NumberAdapter; apply() writes in the background without blocking.
     */
    public void saveExcludedPrefixes() {

        NumberAdapter  adapter = (NumberAdapter)getListView().getAdapter();

        String result = adapter.serialize();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.edit().putString(getString(R.string.pref_excluded_prefixes), result).apply();

        // The keyboard is hidden only when some view in the activity holds focus, since the window
        // token comes from that view.
        View view = getActivity().getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The host is told with this class name once the new value has been handed to the editor.
        if(listener != null) {
            listener.onMessage(PrefixExcludedFragment.class.getName());
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        if (activity instanceof MessageListener) {
            // Same host check as the Context overload, for platforms that call only this one.
            listener = (MessageListener)activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof MessageListener) {
            // From API 23 the platform calls this overload as well, so the listener is set
            // whichever path runs.
            listener = (MessageListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // As a ListFragment with its own layout, prefix_list must hold a ListView with the android
        // list id, along with etPrefix and the three buttons used below.
        return inflater.inflate(R.layout.prefix_list, container, false);
    }

    @Override
    public void onDetach() {

        super.onDetach();

        listener = null;
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {

        // Stored prefixes are loaded once, when the view is built.
        NumberAdapter adapter = new NumberAdapter(getActivity(), R.layout.contact_list_item, loadExcludedPrefixes());

        getListView().setAdapter(adapter);

        rootView.findViewById(R.id.btnAddPrefix).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                EditText etPrefix = (EditText)rootView.findViewById(R.id.etPrefix);

                // Blank or whitespace-only input is ignored, other input is added trimmed, and the
                // field is cleared in both cases.
                if(etPrefix.getText().toString().trim().length() > 0) {

                    NumberAdapter adapter = ((NumberAdapter) getListView().getAdapter());

                    adapter.addNumber(etPrefix.getText().toString().trim());
                }

                etPrefix.setText("");
            }
        });

        rootView.findViewById(R.id.btnDeleteSelectedPrefixes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                NumberAdapter adapter = ((NumberAdapter) getListView().getAdapter());

                // Deletions stay in the adapter until saveExcludedPrefixes is called.
                adapter.removeChecked();
            }
        });

        rootView.findViewById(R.id.btnDeleteAllPrefixes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                NumberAdapter adapter = ((NumberAdapter) getListView().getAdapter());

                adapter.removeAllNumbers();
            }
        });
    }
}
