/*
 * Describes one metadata entry with an id, an optional origin defaulting to user, a label, an
 * optional value and a creation time, serialized by Gson under snake_case keys.
 */
package com.jalmetia.syncDocs.faces

import com.google.gson.annotations.SerializedName
import com.jalmetia.syncDocs.Loggable
import java.io.Serializable

data class MyMeMetadata (

        @SerializedName("id")
        override var id: String = "",

        @SerializedName("origin")
        var origin: OriginEnum? = OriginEnum.user,

        @SerializedName("label")
        var label: String = "",

        @SerializedName("value")
        var value: String? = null,

        @SerializedName("date_created")
        var dateCreated: Long = 0

) : Serializable, Loggable
