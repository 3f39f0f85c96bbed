package com.jalmetia.awslogsuploader.dataModel

import com.google.gson.Gson

/**
 * Body of POST config/match: who asks, so the server can match its feature settings. toString is
 * the JSON sent, which the request checksum covers.
 */
data class FeatureConfigBody(
    val requesterType: String,
    val serialId: String,
    val softwareVersion: String,
    val hardwareVersion: String,
    val phoneId: String,
    val appId: String,
    val appVersion: String,
    val osType: String,
    val osVersion: String
) {
    override fun toString(): String = Gson().toJson(this)
}
