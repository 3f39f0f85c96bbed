/*
 * Maps circle slots to circles, and a slot's value may be null.
 */
package com.jalmetia.myme.v6.activities.me.meStas

data class Circles(val data: MutableMap<CircleIndex, Circle?>)
