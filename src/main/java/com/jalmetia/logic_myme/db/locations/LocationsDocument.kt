/*
 * Defines the locations document as a single container of visits, stored under the key "locations"
 * as a String-keyed map of MyMeVisit and copied with copy(); containers() hands it to the
 * ContainersDocument base.
 */
package com.jalmetia.logic_myme.db.locations

import com.google.gson.reflect.TypeToken
import com.jalmetia.db.Container
import com.jalmetia.db.sync.containerBasedDoc.ContainersDocument
import com.jalmetia.syncDocs.locations.MyMeVisit

class LocationsDocument: ContainersDocument("locations", "39.0.0") {

    val visits = Container(
            "locations",
            MyMeVisit::class.java,
            { loc: MyMeVisit -> loc.copy() },
            object : TypeToken<Map<String, MyMeVisit>>() {}.type
    )

    override fun containers(): List<Container<*>> {
        return listOf(
                this.visits
        )
    }
    
}
