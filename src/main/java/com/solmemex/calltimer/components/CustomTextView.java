/*
 * Support-library text view whose three constructors each call the parent constructor and then
 * applyFont.
 */
package com.solmemex.calltimer.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
        applyFont();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    private void applyFont() {
        String fontName = "";
        // A typeface is loaded from fonts/ in the assets only when fontName is non-empty and the
        // view is not in the layout editor; the local here starts empty.
        if (!isInEditMode() && fontName.length() > 0) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), String.format("fonts/%s", fontName));
            setTypeface(font);
        }
    }

}
