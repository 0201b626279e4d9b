/*
 * Button that can swap in a typeface loaded from the app's assets under fonts/, with the file
 * named by a custom XML attribute. The constructors that take attributes read that name first and
 * then apply it; the plain constructor has no attributes, so the name stays empty and the
 * inherited typeface is kept.
 */
package com.solmemex.calltimer.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.solmemex.calltimer.AppResources;

public class CustomButton extends AppCompatButton {

    /**
     * An empty string means keep the inherited typeface; only readFontAttribute changes it.
     */
    private String fontName = "";

    public CustomButton(Context context) {
        super(context);
        applyFont();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readFontAttribute(context, attrs);
        applyFont();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readFontAttribute(context, attrs);
        applyFont();
    }

    private void applyFont() {
        // The font is skipped in the layout editor preview and when no name was read; e.g.
        // "Roboto.ttf" loads fonts/Roboto.ttf.
        if (!isInEditMode() && fontName.length() > 0) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), String.format("fonts/%s", fontName));
            setTypeface(font);
        }
    }

    private void readFontAttribute(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleables.custom_font);
        CharSequence fontNameCS = typedArray.getString(0);
        if (fontNameCS != null) {
            this.fontName = fontNameCS.toString();
        }
        // Recycling hands the TypedArray back to the framework, so it must come after the value
        // has been copied into fontName.
        typedArray.recycle();
    }

}
