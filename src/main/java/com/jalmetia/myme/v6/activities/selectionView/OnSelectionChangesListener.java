package com.jalmetia.myme.v6.activities.selectionView;

/**
 * A listener for items selection changes.
 */

public interface OnSelectionChangesListener {

    /**
     * This method is invoked every time an item change its
     * selection status.<br>
     * It passes whether at least 1 item is selected.
     * @param isAnyItemSelected true if at least 1 item is selected
     *                          and false otherwise.
     */
    void onSelectionChanges(Boolean isAnyItemSelected);
}
