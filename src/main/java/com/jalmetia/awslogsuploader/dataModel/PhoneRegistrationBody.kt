package com.jalmetia.awslogsuploader.dataModel

import com.google.gson.Gson

/**
 * Body of PUT phone/register. toString is the JSON sent, which the request checksum covers.
 */
data class PhoneRegistrationBody(
    val phoneId: String,
    val appId: String,
    val osType: String,
    val appVersion: String,
    val phoneModel: String
) {
    override fun toString(): String = Gson().toJson(this)
}
