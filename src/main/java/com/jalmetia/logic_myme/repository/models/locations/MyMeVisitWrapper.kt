/*
 * Wraps a stored visit record and reads its fields through a delegate that refreshes from the
 * visits container, deriving a start moment, coordinates and a display name from those fields;
 * wrappers compare by visit id alone.
 */
package com.jalmetia.logic_myme.repository.models.locations

import com.jalmetia.db.RefreshFromContainer
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.locations.VisitInterface
import com.jalmetia.syncDocs.Loggable
import com.jalmetia.syncDocs.locations.MyMeVisit

class MyMeVisitWrapper(initialValue: MyMeVisit, join : Boolean) : VisitInterface, Loggable {
    override val id: VisitId = initialValue.id
    private val value: MyMeVisit by RefreshFromContainer(db.locations.visits, id, initialValue, join)

    override val locationId: Int get() = value.location_id
    override val timestamp: Long get() = value.timestamp
    /**
     * The timestamp is multiplied by 1000, so 1700 gives 1700000.
     */
    override val begin: Moment get() = timestamp * 1000
    override val duration: Long get() = value.duration
    override val coordinates: LocationCoordinates get() = LocationCoordinates(value.latitude, value.longitude)

    /**
     * A non-empty location name wins; otherwise sub-street and street are joined with a space,
     * then city and country code are added with commas, for example "1 Main St, Oslo, NO"; if all
     * are empty the result is null.
     */
    override val geocodingDisplayString: String? get() = value.location_name
            .takeIf { it.isNotEmpty() }
            ?: run {
                listOf(value.sub_street, value.street)
                        .filter { it.isNotEmpty() }
                        .joinToString(" ")
                        .run {
                            listOf(this, value.city, value.iso_country_code)
                                    .filter { it.isNotEmpty() }
                                    .joinToString(", ")
                        }
            }
            .takeIf { it.isNotEmpty() }

    /**
     * Equality ignores the record's fields.
     */
    override fun equals(other: Any?): Boolean = if (other !is MyMeVisitWrapper) false else id == other.id

    override fun hashCode(): Int = id.hashCode()
}
