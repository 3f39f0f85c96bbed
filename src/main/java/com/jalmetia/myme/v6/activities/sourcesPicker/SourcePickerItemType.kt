/*
 * Names the three kinds of source picker entry, each carrying an integer code.
 */
package com.jalmetia.myme.v6.activities.sourcesPicker

import com.zalvalin.Data.StreamableDSOriginType

enum class SourcePickerItemType(val numberValue : Int) {
    CONTACT(1),
    GROUP(2),
    EVERYONE(3);

    /**
     * The picker view uses this to build StreamableWithOrigin values: CONTACT maps to PEOPLE and
     * GROUP to TAGS.
     */
    fun toStreamableOrigin(): StreamableDSOriginType {
        return when(this) {
            CONTACT -> StreamableDSOriginType.PEOPLE
            GROUP -> StreamableDSOriginType.TAGS
            EVERYONE -> StreamableDSOriginType.EVERYONE
        }
    }

}
