package com.jalmetia.myme.v6.activities.sourcesPicker;

import java.util.List;

/**
 * A listener for changes to the list of selected items.
 */

public interface OnSelectedItemsChangedListener {

    /**
     * This method will be invoked by a properly set sources picker
     * every time an addition or a removal of an item from the list
     * of selected items occurs.
     */
    void onSelectedItemsChanged(List<SourcePickerItem> newSelectedItems);
}
