package com.jalmetia.logic_myme.repository.models.extensions.text

import com.jalmetia.syncDocs.text.MyMeTextRecord

// The best result is the matching entry with the lowest textQuality value
fun MyMeTextRecord.bestResult(tag: TextRecordTags): String? {
    return this.text.values.filter { it.tag == tag.dbName }.minByOrNull { it.textQuality }?.text
}
