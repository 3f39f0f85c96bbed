/*
 * Defines the text document as a single container of text records, stored under the key
 * "text_stream" as a String-keyed map of MyMeTextRecord and copied with deepCopy(); containers()
 * hands it to the ContainersDocument base.
 */
package com.jalmetia.logic_myme.db.text

import com.google.gson.reflect.TypeToken
import com.jalmetia.db.Container
import com.jalmetia.db.sync.containerBasedDoc.ContainersDocument
import com.jalmetia.syncDocs.text.MyMeTextRecord

class TextDocument : ContainersDocument("text", "39") {

    /** The text stream. */
    val textStream = Container(
            "text_stream",
            MyMeTextRecord::class.java,
            { x: MyMeTextRecord -> x.deepCopy() },
            object : TypeToken<Map<String, MyMeTextRecord>>() {}.type
    )

    override fun containers(): List<Container<*>> {
        return listOf(
                this.textStream
        )
    }
}
