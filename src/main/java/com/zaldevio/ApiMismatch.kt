/*
 * Shared, serializable description of an arm-versus-phone version mismatch for one API.
 */
package com.zaldevio

import java.io.Serializable

interface ApiMismatch : Serializable {
    val armVersion: String
    val phoneVersion: String
    val apiName: String
    val mismatchType: ApiMismatchType
    val mymeCanUpdate: Boolean
}
