/*
 * Notification type codes; only NameTag, code 2000, is defined.
 */
package com.jalmetia.logic_myme.repository.models.extensions.console

enum class MyMeNotificationTypes(val code: Int) {

    NameTag(2000)

}
