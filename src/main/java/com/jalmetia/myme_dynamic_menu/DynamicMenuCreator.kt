/*
 * Turns a map-based menu description, keyed by "type", into a tree of DynamicMenuItem objects.
 * parseOneMenuItem reads every known key up front through tolerant helpers, matches the type
 * against the dictDescription table, then builds the matching item, or for groups and settings
 * recurses into the "items" list. Groups are flattened into the parent as card-decorated entries
 * and yield null, while settings become a sub-menu that owns its parsed children. Missing required
 * keys surface as NullPointerException, and unknown or unsupported types surface as
 * RuntimeException.
 */
package com.jalmetia.myme_dynamic_menu

import kotlin.collections.ArrayList

class DynamicMenuCreator {

    /**
     * Each dictDescription is the exact, case-sensitive string expected in a dictionary's "type"
     * entry.
     */
    private enum class Type(val dictDescription: String) {
        DIVIDER("group"),
        SETTINGS("settings"),
        BUTTON("button"),
        SWITCH("switch"),
        SWITCH_RO("readonlySwitch"),
        STRING_INPUT("stringInput"),
        PASSWORD_INPUT("passwordInput"),
        NUMBER_INPUT("numberInput"),
        LABEL_RO("readonlyLabel"),
        SEEK_BAR("seekbar"),
        SINGLE_SELECTION_LIST("singleSelectionList"),
        MULTI_SELECTION_LIST("multiSelectionList"),
        NUMBER_LIST("numberList")
    }

    companion object {

        /**
         * Throws when "type" is absent or not a String, but returns null for an unknown string so
         * the caller can report the raw value, e.g. "slider" gives null.
         */
        private fun getType(map: Map<String, Any?>): Type? {
            val type = (map["type"] as? String ?: throw RuntimeException("dict has no type!"))
            return Type.values().firstOrNull { it.dictDescription == type }
        }

        /**
         * Non-string values fall back to toString, so a number 5 becomes "5" and true becomes
         * "true"; a missing key or null value gives null.
         */
        private fun getStringOptional(map: Map<String, Any?>, key: String): String? {
            return map[key] as? String ?: map[key]?.toString()
        }

        /**
         * Only a real Boolean counts, so the string "true" or a missing key returns the default.
         */
        private fun getBoolean(map: Map<String, Any?>, key: String, default: Boolean): Boolean {
            return map[key] as? Boolean ?: default
        }

        /**
         * Always returns a list, which is empty unless the value is an ArrayList; each element is
         * stringified, so [1, 2] gives ["1", "2"], and any other list type yields an empty list.
         */
        private fun getStringArray(map: Map<String, Any?>, key: String): ArrayList<String> {
            return ArrayList<String>().apply {
                if (map[key] is ArrayList<*>) {
                    (map[key] as ArrayList<*>).forEach {
                        add(it.toString())
                    }
                }
            }
        }

        /**
         * Returns the built item, or null for a group, whose entries go straight into parent
         * instead. Except for group entries, the result is not added to parent here, so the caller
         * must add it.
         */
        fun parseOneMenuItem(dict: Map<String, Any?>, parent: DynamicMenuItem): DynamicMenuItem? {

            val title = getStringOptional(dict, "title")
            val id = getStringOptional(dict, "id")
            val path = getStringOptional(dict, "path")
            val method = getStringOptional(dict, "method")
            val needReset = getBoolean(dict, "needReset", false)
            val currentValue = getStringOptional(dict, "currentValue")
            val min = getStringOptional(dict, "min")
            val max = getStringOptional(dict, "max")
            val step = getStringOptional(dict, "step")
            val format = getStringOptional(dict, "format")
            // The same "currentValue" key is read as both a scalar and a list; a scalar value
            // leaves currentValues empty, and a list value makes currentValue its toString form.
            val currentValues = getStringArray(dict, "currentValue")

            var result: DynamicMenuItem? = null

            val type = getType(dict)
            // An unknown type string passes getType as null and is rejected here, with the raw
            // value in the message.
            type ?: throw RuntimeException("type not supported! ${dict["type"]}")
            when (type) {
                Type.NUMBER_LIST -> {
                    // NUMBER_LIST is recognised by getType but always rejected, and since nothing
                    // here catches the exception, it aborts every enclosing recursive parse.
                    throw RuntimeException("type not supported! $type")
                }
                // Buttons require title, method and path, and a missing one throws
                // NullPointerException.
                Type.BUTTON -> {
                    result = MenuItemButton(
                        title ?: throw NullPointerException(),
                        parent,
                        needReset,
                        method ?: throw NullPointerException(),
                        path ?: throw NullPointerException()
                    )
                }
                // SWITCH and SWITCH_RO differ only in the last argument, false versus true; id may
                // be null here.
                Type.SWITCH -> result = MenuItemSwitch(
                    parent,
                    currentValue,
                    needReset,
                    title ?: throw NullPointerException(),
                    id,
                    false
                )
                Type.SWITCH_RO -> result = MenuItemSwitch(
                    parent,
                    currentValue,
                    needReset,
                    title ?: throw NullPointerException(),
                    id,
                    true
                )
                // The three input types share one constructor and differ only in the
                // DynamicMenuUserInput.Type; title is passed twice and may be null, but id is
                // required.
                Type.STRING_INPUT -> {
                    result = MenuItemUserInput(
                        title,
                        currentValue,
                        title,
                        parent,
                        needReset,
                        DynamicMenuUserInput.Type.STRING,
                        false,
                        id ?: throw NullPointerException()
                    )
                }
                Type.PASSWORD_INPUT -> {
                    result = MenuItemUserInput(
                        title,
                        currentValue,
                        title,
                        parent,
                        needReset,
                        DynamicMenuUserInput.Type.PASSWORD,
                        false,
                        id ?: throw NullPointerException()
                    )
                }
                Type.NUMBER_INPUT -> {
                    result = MenuItemUserInput(
                        title,
                        currentValue,
                        title,
                        parent,
                        needReset,
                        DynamicMenuUserInput.Type.NUMERIC,
                        false,
                        id ?: throw NullPointerException()
                    )
                }
                // A read-only label is built as a MenuItemDivider carrying only the title.
                Type.LABEL_RO -> {
                    result = MenuItemDivider(title, parent)
                }
                Type.SEEK_BAR -> {
                    result = MenuItemSeekBar(
                        title ?: throw NullPointerException(),
                        parent,
                        id ?: throw NullPointerException(),
                        needReset,
                        currentValue?.toDouble(),
                        min?.toDouble() ?: throw NullPointerException(),
                        max?.toDouble() ?: throw NullPointerException(),
                        step?.toDouble() ?: throw NullPointerException(),
                        format ?: "%@"
                    )
                }
                // Each option's value is stringified, so a missing "value" becomes "null", while
                // label is cast and may stay null. this@apply hands each option the list being
                // built, and a missing "options" key makes the cast throw.
                Type.SINGLE_SELECTION_LIST -> {
                    result = MenuItemSingleSelectionList(
                        id ?: throw NullPointerException(),
                        title ?: throw NullPointerException(),
                        needReset,
                        parent, currentValues
                    ).apply {
                        options.addAll(
                            (dict["options"] as ArrayList<*>).map {
                                with(it as Map<String, String?>) {
                                    MenuItemSingleSelectionOption(
                                        this["value"].toString(),
                                        this["label"] as String?,
                                        this@apply
                                    )
                                }
                            }
                        )
                    }
                }
                // Selected and option values go through toInt, so a value stored as 1.0
                // stringifies to "1.0" and throws NumberFormatException. A missing label becomes
                // the string "null".
                Type.MULTI_SELECTION_LIST -> {

                    result = MenuItemMultiSelectionList(
                        parent,
                        title ?: throw NullPointerException(),
                        id ?: throw NullPointerException(),
                        needReset,
                        ArrayList(currentValues.map { it.toInt() })
                    ).apply {
                        options.addAll(
                            (dict["options"] as ArrayList<*>).mapIndexed { _, it ->
                                with(it as Map<String, String?>) {
                                    return@mapIndexed MenuItemMultiSelectionOption(
                                        this@apply,
                                        this["value"].toString().toInt(),
                                        this["label"].toString()
                                    )
                                }
                            }
                        )
                    }
                }
                // The parent receives a top card, a title divider, the group's non-null parsed
                // children and then a bottom card, and result stays null.
                Type.DIVIDER -> {
                    parent.addChild(MenuItemDecoratorTopCard())
                    parent.addChild(MenuItemDivider(title, parent))
                    (dict["items"] as ArrayList<*>).mapNotNull {
                        parseOneMenuItem(it as Map<String, Any?>, parent)
                    }.forEach { child ->
                        parent.addChild(child)
                    }
                    parent.addChild(MenuItemDecoratorBottomCard())
                }
                // Children are parsed with the sub-menu as parent, so groups inside it decorate
                // the sub-menu rather than the outer parent; a missing title becomes an empty
                // string.
                Type.SETTINGS -> {
                    result = MenuItemSubMenu(parent, title ?: "").apply {
                        (dict["items"] as ArrayList<Map<String, Any?>>).mapNotNull {
                            parseOneMenuItem(it, this)
                        }.forEach { menuItem ->
                            this.addChild(menuItem)
                        }
                    }
                }
            }

            return result
        }
    }
}
