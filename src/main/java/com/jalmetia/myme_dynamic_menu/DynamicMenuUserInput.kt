/*
 * Describes the text input a menu item asks for, with the kind of value and the dialog strings,
 * and hands the entered string to onInputReceived.
 */
package com.jalmetia.myme_dynamic_menu

import android.content.Context

interface DynamicMenuUserInput {
    enum class Type {
        NUMERIC,
        STRING,
        PASSWORD
    }

    interface InputHandler {
        fun inputDialogTitle(context: Context): String = context.getString(R.string.new_value_title)
        fun inputDialogInitialMsg(context: Context) : String
        fun inputDialogHint(context: Context) : String =  context.getString(R.string.new_value_hint)
        val inputType: Type
        fun onInputReceived(input: String)
    }
}
