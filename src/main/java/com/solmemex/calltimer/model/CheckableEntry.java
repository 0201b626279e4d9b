/*
 * Serializable named entry with a checked flag that sorts checked entries first and then by
 * case-insensitive name.
 */
package com.solmemex.calltimer.model;

import java.io.Serializable;

public class CheckableEntry implements CheckableItem, Serializable, Comparable {
    public String name;
    public String description;
    public boolean checked;

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Object objectToCompare) {
        // checked entries sort before unchecked ones, then by name
        return ((this.checked ? "a" : "b") + this.name.toLowerCase())
                .compareTo((((CheckableEntry) objectToCompare).checked ? "a" : "b") +
                        ((CheckableEntry) objectToCompare).name.toLowerCase());
    }
}
