package com.jalmetia.awslogsuploader.dataModel

import com.google.gson.Gson

/**
 * Body of POST phone/logs. toString is the JSON sent, which the request checksum covers.
 */
data class PhoneLogsBody(val phoneId: String, val appId: String) {
    override fun toString(): String = Gson().toJson(this)
}
