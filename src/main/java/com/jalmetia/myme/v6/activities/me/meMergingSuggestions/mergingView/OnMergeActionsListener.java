/*
 * Callback pair that reports when a merge action starts and whether a given MergeActions action
 * succeeded.
 */
package com.jalmetia.myme.v6.activities.me.meMergingSuggestions.mergingView;

import com.jalmetia.logic_myme.suggestions.MergeActions;

public interface OnMergeActionsListener {

    void onActionStarted();

    void onActionCompleted(MergeActions action, boolean succeeded);
}
