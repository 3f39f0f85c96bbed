/*
 * Defines the node contract for the menu tree, with leaf defaults, plus a helper that fills the
 * "%@" placeholder.
 */
package com.jalmetia.myme_dynamic_menu

interface DynamicMenuItem {
	fun parent(): DynamicMenuItem?
	fun children(): ArrayList<out DynamicMenuItem> {return arrayListOf()}
	fun uiController(): DynamicMenuUiController
	fun addChild(child: DynamicMenuItem) {
		// do nothing here (if child is supported, override this function)
	}
	/**
	 * Throws unless overridden.
	 */
	fun title(): String {
		throw NotImplementedError("should implement on DynamicMenuItems that can be parents!")
	}
}

/**
 * Replaces every "%@", so "%@ dB" with 3 gives "3 dB".
 */
fun DynamicMenuItem.format(format: String, value: Any): String {
	return run {format.replace("%@", value.toString())}
}
