/*
 * Software upgrade sync payload pairing the current version and update time with the next-version
 * state and any error.
 */
package com.jalmetia.syncDocs.swu

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every field is nullable and defaults to null.
 */
data class SwuSyncObject(
    @SerializedName("arm_current_version") val armCurrentVersion: String? = null,
    @SerializedName("updated_at") val updatedAt: Long? = null,
    @SerializedName("next_version_state") val nextVersionState: SoftwareUpgradeNextVersionState? = null,
    @SerializedName("error") val error: ErrorEnum? = null,
) : Serializable
