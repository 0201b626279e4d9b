/*
 * Contract for a named item with a settable checked flag.
 */
package com.solmemex.calltimer.model;

public interface CheckableItem {
    void setChecked(boolean isChecked);
    boolean isChecked();
    String getName();
}
