package com.jalmetia.db

import com.google.gson.annotations.SerializedName
import java.lang.reflect.Field
import java.util.LinkedList

/**
 * Each path segment is a map key, a list index or a field name. Only the last segment is patched
 * with op; earlier segments are just walked through.
 */
fun Any.patchInnerField(
    pathToField: List<String>,
    o: Any?,
    op: Op
) {
    synchronized(this) {

        if (pathToField.isEmpty()) {
            throw IllegalArgumentException("pathToField must not be empty!")
        }

        val fieldName = pathToField[0]
        val remainingPath = pathToField.drop(1)

        if (pathToField.size == 1) {
            // ended digging
            val parent = this
            return parent.actualPatch(fieldName, o, op)
        }

        // more work...
        val parent = this
        val child = getValueInField(parent, fieldName) ?: throw IllegalArgumentException("could not find field with name $fieldName")
        // we must return a mutable version before dancing around a collection!
        val copyIfIsImmutableMap = child.getCopyIfIsImmutableMap()
        val childInDb = copyIfIsImmutableMap
        if (childInDb != null) {
            // Writing the mutable copy back into the parent comes first, so the descent below
            // edits the object the parent now holds, not a detached copy.
            parent.patchInnerField(listOf(fieldName), childInDb, Op.UPDATE)
            return childInDb.patchInnerField(remainingPath, o, op)
        }
        val copyIfIsImmutableList = child.getCopyIfIsImmutableList()
        val childInDbList = copyIfIsImmutableList
        if (childInDbList != null) {
            parent.patchInnerField(listOf(fieldName), childInDbList, Op.UPDATE)
            return childInDbList.patchInnerField(remainingPath, o, op)
        }
        return child.patchInnerField(remainingPath, o, op)
    }
}

private fun Any?.getCopyIfIsImmutableMap(): Map<out Any?, Any?>? {
    if (this !is Map<*, *>) return null
    if (this is LinkedHashMap<*, *>) return null
    if (this is HashMap<*, *>) return null
    // single-entry maps may be immutable singletons even though they look mutable, so they are always copied
    if (size != 1 && this is MutableMap<*, *>) return null
    return toMutableMap()
}

private fun Any?.getCopyIfIsImmutableList(): List<Any?>? {
    if (this !is List<*>) return null
    if (this is ArrayList<*>) return null
    if (this is LinkedList<*>) return null
    // single-element lists may be immutable singletons even though they look mutable, so they are always copied
    if (size != 1 && this is MutableList<*>) return null
    return toMutableList()
}

private fun Any.actualPatch(fieldName: String, o: Any?, op: Op) {

    if (this is MutableMap<*, *>) {
        when (op) {
            // CREATE and UPDATE behave alike on maps: both overwrite any existing key.
            Op.CREATE -> (this as MutableMap<String, Any?>).put(fieldName, o)
            Op.UPDATE -> (this as MutableMap<String, Any?>).put(fieldName, o)
            Op.DELETE -> (this as MutableMap<String, Any?>).remove(fieldName)
        }
        return
    }

    if (this is MutableList<*>) {
        val idx = fieldName.toIntOrNull() ?: throw IllegalArgumentException("can't patch - expected index (got '$fieldName')")
        when (op) {
            // CREATE inserts and shifts later elements right, while UPDATE replaces in place. An
            // index outside the list throws.
            Op.CREATE -> (this as MutableList<Any?>).add(idx, o)
            Op.UPDATE -> (this as MutableList<Any?>)[idx] = o
            Op.DELETE -> (this as MutableList<Any?>).removeAt(idx)
        }
        return
    }

    val field = fieldByName(this.javaClass, fieldName) ?: throw IllegalStateException("could not find field with name $fieldName")
    field.setAccessible(true)
    // For plain objects op is ignored: DELETE also assigns o to the field.
    field.set(this, o)
}

internal fun recuresiveGetValueInField(parent: Any, pathToField: List<String>): Any? {

    if (pathToField.isEmpty()) {
        return parent
    }

    val field = pathToField[0]
    val child = getValueInField(parent, field)

    // A null child ends the walk early and yields null instead of throwing.
    if (child != null && pathToField.size != 1) {
        return recuresiveGetValueInField(child, pathToField.drop(1))
    }

    return child
}

private fun getValueInField(o: Any, fieldName: String): Any? {

    if (o is Map<*, *>) {
        return (o as Map<String, Any?>)[fieldName]
    }

    if (o is List<*>) {
        val idx = fieldName.toIntOrNull() ?: throw IllegalArgumentException("can't get value from list - field name is not an index! ($fieldName)")
        return (o as List<Any?>)[idx]
    }

    val field = fieldByName(o.javaClass, fieldName) ?: throw IllegalStateException("could not find field with name $fieldName")
    field.setAccessible(true)
    val value = field.get(o)
    return value
}

internal fun fieldByName(c: Class<*>, fieldName: String): Field? {

    return try {
        // Only fields declared on this exact class are searched, not superclass fields.
        c.getDeclaredField(fieldName)
    } catch(e: NoSuchFieldException) {
        // fall back to a field whose @SerializedName matches, ignoring case
        c.declaredFields.firstOrNull {
            it.getAnnotation(SerializedName::class.java)?.value.equals(fieldName, true)
        }
    }



}
