/*
 * Lists the sources a name suggestion can come from, including unknown.
 */
package com.jalmetia.logic_myme.suggestions

enum class NamePickerSource {
    calendar,
    mymeContacts,
    phoneContacts,
    mymeText,
    unknown;
}
