/*
 * The kinds of contact entry a PersonContactDetails can hold.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

enum class PersonContactDetailsType {
    PHONE, EMAIL, TWITTER_ID, COMPANY
}
