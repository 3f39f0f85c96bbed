/*
 * Gson-mapped, Java-serializable snapshot of a pending upgrade: target version, download details,
 * progress, install flags and current stage.
 */
package com.jalmetia.syncDocs.swu

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor;
 * userApprovedInstall is the only field reassignable after creation.
 */
data class SoftwareUpgradeNextVersionState(
    @SerializedName("arm_version") val armVersion: String = "",
    @SerializedName("notes") val notes: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("size") val size: Int? = null,
    @SerializedName("debug_str") val debugStr: String? = null,
    @SerializedName("eta") val eta: Long = 0,
    @SerializedName("progress") val progress: Double? = 0.0,
    @SerializedName("force_install") val forceInstall: Boolean? = null,
    @SerializedName("user_approved_install") var userApprovedInstall: Boolean? = null,
    @SerializedName("state") val state: StateEnum? = null
) : Serializable
