/*
 * An EditTextPreference drawn with a layout that also shows its current text in a preference_value
 * view; each constructor swaps in that layout.
 */
package com.solmemex.calltimer.prefrences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solmemex.calltimer.R;

public class EditTextPreferenceWithValue extends EditTextPreference {
    private TextView valueView;

    public EditTextPreferenceWithValue(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_with_value);
    }


    public EditTextPreferenceWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_with_value);
    }


    public EditTextPreferenceWithValue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_with_value);
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The view is kept so that setText can update it later; if the layout has no such view, no
        // value is shown.
        valueView = (TextView) view.findViewById(R.id.preference_value);
        if (valueView != null) {
            valueView.setText(getText());
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // Before the first bind valueView is still null, so only the stored text changes, and
        // onBindView shows it when the row is drawn.
        if (valueView != null) {
            valueView.setText(getText());
        }
    }
}
