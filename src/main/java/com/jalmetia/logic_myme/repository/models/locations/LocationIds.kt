package com.jalmetia.logic_myme.repository.models.locations

/** A visit's id, as the locations document keys it. */
typealias VisitId = String

/** A location's id: the decimal text of its numeric location id. */
typealias LocationId = String

/** A point in time in milliseconds since the epoch. */
typealias Moment = Long
