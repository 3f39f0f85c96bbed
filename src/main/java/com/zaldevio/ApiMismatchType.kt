/*
 * Names which side, arm or phone, has the lower major version.
 */
package com.zaldevio

enum class ApiMismatchType {
    armNeedsUpgrade,
    phoneNeedsUpgrade
}
