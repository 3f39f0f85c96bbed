/*
 * Builds a wrapper from a visit record, joining by default.
 */
@file:JvmName("MyMeVisitWrapperKt")

package com.jalmetia.logic_myme.repository.models.locations

import com.jalmetia.syncDocs.locations.MyMeVisit

fun MyMeVisit.wrap(join : Boolean = true) = MyMeVisitWrapper(this, join)
