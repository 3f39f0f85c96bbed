package com.jalmetia.myme.v6.activities.sourcesPicker;

/**
 * Carries no data; it only signals that a chosen item was added.
 */
public interface OnAddedSelectedItemListener {

    /**
     * This method invoked every time the user adds a new item to the
     * sources picker that he actually chose from the list.
     */
    void onAddedSelectedItem();
}
