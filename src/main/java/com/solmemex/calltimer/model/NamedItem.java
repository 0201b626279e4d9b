/*
 * Named item with a selected flag that sorts by lowercased name, so "bob" and "Bob" compare equal;
 * a null name throws.
 */
package com.solmemex.calltimer.model;

import android.support.annotation.NonNull;

public class NamedItem implements Comparable {
    public String name;
    public boolean selected;

    @Override
    public int compareTo(@NonNull Object objectToCompare) {
        return this.name.toLowerCase().compareTo(((NamedItem)objectToCompare).name.toLowerCase());
    }
}
