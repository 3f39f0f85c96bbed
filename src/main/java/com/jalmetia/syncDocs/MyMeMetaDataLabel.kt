/*
 * Lists the metadata labels, and each dbValue is the key that addMetaData writes into log entries
 * and the metadata map.
 */
package com.jalmetia.syncDocs

enum class MyMeMetaDataLabel(val dbValue: String) {

    NOTES("notes"),
    CALENDAR_NOTE("calendar_note"),
    REMINDER("reminder"),
    REALTIME_NOTIFICATION("reatime_notification"),
    ANDROID_CONTACT("android_contact"),
    NEGATIVE_CONTACTS_IDS("negative_contacts_ids"),
    AGE("age"),
    GENDER("gender"),
    FACEBOOK_ID("facebook_id"),
    LINKEDIN_ID("linkedin_id"),
    TWITTER_ID("twitter_id"),
    /**
     * PHONES and EMAILS are stored under keys that differ from their constant names.
     */
    PHONES("phone_numbers"),
    EMAILS("email_addresses"),
    NAME("name"),
    COMPANY_NAME("company_name"),
    COLOR("color"),
    PROFILE_IMAGE("profile_image"),
    FACEBOOK_URL("facebook_url"),
    FACEBOOK_RETRIES("facebook_retries"),
    GOOGLE_DRIVE_URL("google_drive_url")

}
