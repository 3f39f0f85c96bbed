/*
 * Callback that receives a list of selected StreamableWithOrigin items.
 */
package com.jalmetia.myme.v6.activities.sourcesPicker;

import com.zalvalin.Data.StreamableWithOrigin;

import java.util.List;

public interface OnStreamableSelectedItemsListChangedListener {

    void onSelectedItemsChanged(List<StreamableWithOrigin> streamableWithOriginsSelectedItems);
}
