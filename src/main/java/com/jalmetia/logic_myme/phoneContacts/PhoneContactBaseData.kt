/*
 * Holds one phone contact's core fields: uniqueKey and the set of source ids identify it, while
 * name, image, phone, email and company may each be null.
 */
package com.jalmetia.logic_myme.phoneContacts

import android.net.Uri

data class PhoneContactBaseData(var uniqueKey: String,
                                val contactSourceIds: MutableSet<String>,
                                var contactSourceIdString: String,
                                var name: String?,
                                var imageUri: Uri?,
                                var imageId: String?,
                                var phoneNumber: String?,
                                var email: String?,
                                var companyName: String?)
