package com.jalmetia.logic_myme.suggestions

/**
 * Merge action user can do on a suggestions list item.
 */
enum class MergeActions {
	/** Phone will send a suggestion to merge the two persons*/
	MERGE,
	/** Phone will send a suggestion to un-merge the two persons*/
	UNMERGE,
	/** The suggestion should stay in the list. */
	MAYBE
}
