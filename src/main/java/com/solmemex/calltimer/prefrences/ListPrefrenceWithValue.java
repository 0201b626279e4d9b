/*
 * Works like the text variant but for a list: the row's preference_value view shows the label of
 * the chosen entry, refreshed on each bind and on every setValue.
 */
package com.solmemex.calltimer.prefrences;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solmemex.calltimer.R;

/**
 * A list preference that shows the currently selected entry
 */
public class ListPrefrenceWithValue extends ListPreference {
    private TextView valueView;

    public ListPrefrenceWithValue(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_with_value);
    }

    public ListPrefrenceWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_with_value);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ListPrefrenceWithValue(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_with_value);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        valueView = (TextView) view.findViewById(R.id.preference_value);
        // getEntry is null when no value is set or the value matches none of the entries, and the
        // row then reads "None".
        if (valueView != null) {
            valueView.setText(getEntry() == null ? "None" : getEntry().toString());
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Before the row is bound there is no view to update; onBindView fills it in when the row
        // is drawn.
        if (valueView != null) {
            valueView.setText(getEntry() == null ? "None" : getEntry().toString());
        }
    }
}
