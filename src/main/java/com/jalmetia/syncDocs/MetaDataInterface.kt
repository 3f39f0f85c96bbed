/*
 * Pairs a current label-to-value map with an id-keyed log of entries.
 */
package com.jalmetia.syncDocs

import com.jalmetia.syncDocs.faces.MyMeMetadata

interface MetaDataInterface: Loggable {
    val metadata: MutableMap<String, String>
    val metadataLog: MutableMap<String, MyMeMetadata>


}
