/*
 * Callback that receives the list of checkable items once it is loaded.
 */
package com.solmemex.calltimer.model;

import java.util.ArrayList;

public interface ItemsListener {
    void onItemsLoaded(ArrayList<CheckableItem> items);
}
