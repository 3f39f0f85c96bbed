/*
 * Property delegate that reads a key from a container on each access, keeping the last non-null
 * value as fallback.
 */
package com.jalmetia.db

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RefreshFromContainer<R, T>(
    private val container: Container<T>,
    private val pk: String,
    currentValue: T? = null,
    private val shouldRefresh: Boolean = true
) : ReadOnlyProperty<R, T> {

    /**
     * A given initial value skips the container lookup; if neither exists, construction throws.
     */
    private var currentValue: T = currentValue ?: container.get(pk) ?: throw IllegalArgumentException("no value in both container and initial value! ${container.containerName}, $pk")

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        if (!shouldRefresh) return currentValue
        container.get(pk)?.let {
            currentValue = it
        }
        return currentValue
    }
}
