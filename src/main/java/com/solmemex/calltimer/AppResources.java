/*
 * Groups the attribute ids that custom views pass to obtainStyledAttributes. A reader's TypedArray
 * index equals an id's position in its array, so each array must keep the ascending order its
 * readers expect.
 */
package com.solmemex.calltimer;

/**
 * Attribute groups read with obtainStyledAttributes. Each array is in ascending id order, which is
 * the order the attributes are declared in res/values/attrs.xml, and index i is the attribute its
 * reader reads at i.
 */
public class AppResources {

    public static class Styleables {
        // 0: font file name under assets/fonts/
        public static final int[] custom_font = {R.attr.customFont};

        // 0-3: round top-left, top-right, bottom-right, bottom-left; 4: corner radius
        public static final int[] rounded_corner_linear_layout = {R.attr.roundTopLeft, R.attr.roundTopRight,
                R.attr.roundBottomRight, R.attr.roundBottomLeft, R.attr.roundedCornerRadius};
    }
}
