/*
 * Provides a Unit constant and copies any collection into a new ArrayList.
 */
package com.interfaces.extensions

val pass = Unit

fun <E> Collection<E>.toArrayList(): ArrayList<E> = ArrayList(this)
