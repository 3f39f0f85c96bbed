/*
 * Compares two values into path-addressed Diffs and applies path-addressed patches to nested maps,
 * lists and plain objects. calculateDiff recurses into maps by key and into objects by field, but
 * treats lists, primitives, strings and enums as whole values. patchInnerField walks a path with
 * getValueInField and ends in actualPatch. convertPatchValueToClass parses a patch's JSON text
 * into the type found at a path. Both resolve names through fieldByName.
 */
package com.jalmetia.db

import com.google.gson.annotations.SerializedName
import com.syroza.logger
import java.lang.reflect.Field
import java.util.LinkedList

object PatchUtils {

    /**
     * Null, empty or "null" text in any case gives null. Otherwise the value is parsed as the
     * declared type at the path. If that yields null, the value is wrapped in JSON objects along
     * the path, parsed as a whole cls and read back out by the path, and any failure is logged and
     * rethrown.
     */
    internal fun <T> convertPatchValueToClass(cls: Class<T>, patchPathsAfterPk: List<String>, value: String?): Any? =
        if (!value.isNullOrEmpty() && !value.equals("null", ignoreCase = true)) {
            recursiveConvertPatchValueToClass(cls, patchPathsAfterPk, value) ?: run {
                // Wrap the value in nested JSON objects following the path, e.g. {"a":{"b":value}}
                val jsonBody =
                    patchPathsAfterPk.joinToString(separator = "{", prefix = "{", transform = { "\"$it\":" }) + value
                // One brace closes each path element, so path [a, b] with value 5 becomes
                // {"a":{"b":5}}.
                val endParenthesis = "}".repeat(patchPathsAfterPk.size)
                val s = "$jsonBody$endParenthesis"
                try {
                    recuresiveGetValueInField(
                        gson.fromJson(s, cls) ?: throw RuntimeException("gson.fromJson() returned null"),
                        patchPathsAfterPk
                    )
                } catch (e: RuntimeException) {
                    logger.error("error during conversion", e)
                    throw RuntimeException("could not create instance of ${cls.simpleName} from json $s")
                }
            }
        } else {
            null
        }

    /**
     * Follows declared field types along the path, then parses v as the type it reaches, while
     * unquoted text for a String target is returned unchanged. Returns null for an unknown field
     * or unparsable v, which triggers the caller's whole-object fallback.
     */
    private fun <T> recursiveConvertPatchValueToClass(c: Class<T>, s: List<String>, v: String): Any? {
        return if (s.isEmpty()) {
            if (c == String::class.java && !v.startsWith("\"") && !v.endsWith("\"")) {
                v
            } else {
                try {
                    gson.fromJson(v, c)
                } catch (e: Exception) {
                    null
                }
            }
        } else {
            fieldByName(c, s.first())?.let {
                recursiveConvertPatchValueToClass(it.type, s.drop(1), v)
            }
        }
    }

    /**
     * The path of keys and field names from the root, the operation, and the new value.
     */
    data class Diff(val fields: List<String>, val op: Op, val value: Any?)

    /**
     * Cases are tried in order: maps, lists, a class mismatch or a single null (one UPDATE to
     * right), equal values or both null (nothing), primitives and enums, then reflective fields.
     * For example, {a:1, b:2} against {b:3, c:4} gives DELETE [a], then CREATE [c] with 4, then
     * UPDATE [b] with 3.
     */
    fun calculateDiff(left: Any?, right: Any?, prefixFields: List<String> = emptyList()): List<Diff> =
        calculateDiffOnMaps(left, right, prefixFields)
            ?: calculateDiffOnLists(left, right, prefixFields)
            ?: if ((left != null && right != null && left::class != right::class) || (left != null && right == null) || (left == null && right != null)) {
                listOf(Diff(prefixFields, Op.UPDATE, right))
            } else if ((left == null && right == null) || (left == right)) {
                listOf()
            } else if (left != null && right != null) {
                calculateDiffOnPrimitives(left, right, prefixFields)
                    ?: calculateDiffOnObjects(left, right, prefixFields)
                    ?: throw IllegalArgumentException("Could not understand arguments, can't support diffAndCopyMainToShadow. Please make sure that your arguments are of the same class!")
            } else {
                throw NullPointerException()
            }

    /**
     * The values are unequal here, since equality was checked first. Boxed numbers count as
     * primitive through their primitive counterpart.
     */
    private fun calculateDiffOnPrimitives(left: Any, right: Any, fieldNames: List<String>): List<Diff>? {
        return if ((left.isPrimitiveOrString() && right.isPrimitiveOrString()) || (left is Enum<*> && right is Enum<*>)) {
            listOf(Diff(fieldNames, Op.UPDATE, right))
        } else {
            null
        }
    }

    private fun calculateDiffOnMaps(left: Any?, right: Any?, fieldNames: List<String>): List<Diff>? {
        if (left == null || right == null) return null
        if (left !is Map<*, *> || right !is Map<*, *>) return null

        val l = left as Map<Any, *>
        val leftKeys = l.keys
        val r = right as Map<Any, *>
        val rightKeys = r.keys
        return (leftKeys - rightKeys).map { Diff(fieldNames + it.toString(), Op.DELETE, null) } +
                (rightKeys - leftKeys).map { Diff(fieldNames + it.toString(), Op.CREATE, r[it]) } +
                leftKeys.intersect(rightKeys).flatMap { calculateDiff(l[it], r[it], fieldNames + it.toString()) }
    }

    /**
     * Any change to a list becomes one UPDATE that replaces the whole list, not per-element diffs.
     */
    private fun calculateDiffOnLists(left: Any?, right: Any?, fieldNames: List<String>): List<Diff>? {
        if (left == null || right == null) return null
        if (left !is List<*> || right !is List<*>) return null

        return if (left == right) emptyList() else listOf(Diff(fieldNames, Op.UPDATE, right))
    }

    private fun calculateDiffOnObjects(left: Any, right: Any, fieldNames: List<String>): List<Diff>? {
        val diffs = mutableListOf<Diff>()
        val leftFields = left::class.java.declaredFields.toList().sortedBy { it.name }
        val rightFields = right::class.java.declaredFields.toList().sortedBy { it.name }
        for (i in 0 until leftFields.size) {
            leftFields[i].isAccessible = true
            val l = leftFields[i].get(left)
            rightFields[i].isAccessible = true
            val r = rightFields[i].get(right)
            diffs.addAll(calculateDiff(l, r, fieldNames + leftFields[i].getFieldName()))
        }
        return diffs
    }

    private fun Any.isPrimitive() = if (this is Field) {
        type.isPrimitive
    } else {
        this::class.javaPrimitiveType?.isPrimitive ?: false
    }

    private fun Any.isString() = (this is String) || (this is Field && type.name == "java.lang.String")

    private fun Any.isPrimitiveOrString() = isPrimitive() || isString()

    private fun Field.getFieldName(): String = getAnnotation(SerializedName::class.java)?.value ?: name
}

/**
 * Holds the lock of each object along the path until the patch ends. A map or list child not known
 * to be mutable is first copied and stored back into its parent, so the change lands in the
 * parent's data rather than in a detached copy. An empty path or a missing intermediate value
 * throws.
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

/**
 * HashMap and LinkedHashMap are patched in place and give null; other maps come back copied.
 */
private fun Any?.getCopyIfIsImmutableMap(): Map<out Any?, Any?>? {
    if (this !is Map<*, *>) return null
    if (this is LinkedHashMap<*, *>) return null
    if (this is HashMap<*, *>) return null
    // any other map may be read-only even though it looks mutable, so it is always copied
    return toMutableMap()
}

/**
 * ArrayList and LinkedList give null; other lists come back copied.
 */
private fun Any?.getCopyIfIsImmutableList(): List<Any?>? {
    if (this !is List<*>) return null
    if (this is ArrayList<*>) return null
    if (this is LinkedList<*>) return null
    // any other list may be read-only even though it looks mutable, so it is always copied
    return toMutableList()
}

/**
 * Maps take put for CREATE and UPDATE and remove for DELETE. Lists need a numeric index and shift
 * on insert or removal, so deleting index 1 from [x, y, z] leaves [x, z]. Other objects get the
 * named field set to o, whatever the op.
 */
private fun Any.actualPatch(fieldName: String, o: Any?, op: Op) {

    if (this is MutableMap<*, *>) {
        when (op) {
            Op.CREATE -> (this as MutableMap<String, Any?>).put(fieldName, o)
            Op.UPDATE -> (this as MutableMap<String, Any?>).put(fieldName, o)
            Op.DELETE -> (this as MutableMap<String, Any?>).remove(fieldName)
        }
        return
    }

    if (this is MutableList<*>) {
        val idx = fieldName.toIntOrNull() ?: throw IllegalArgumentException("can't patch - expected index (got '$fieldName')")
        when (op) {
            Op.CREATE -> (this as MutableList<Any?>).add(idx, o)
            Op.UPDATE -> (this as MutableList<Any?>)[idx] = o
            Op.DELETE -> (this as MutableList<Any?>).removeAt(idx)
        }
        return
    }

    val field = fieldByName(this.javaClass, fieldName) ?: throw IllegalStateException("could not find field with name $fieldName")
    field.setAccessible(true)
    field.set(this, o)
}

/**
 * An empty path returns parent, and a null value partway returns null instead of throwing.
 */
internal fun recuresiveGetValueInField(parent: Any, pathToField: List<String>): Any? {

    if (pathToField.isEmpty()) {
        return parent
    }

    val field = pathToField[0]
    val child = getValueInField(parent, field)

    if (child != null && pathToField.size != 1) {
        return recuresiveGetValueInField(child, pathToField.drop(1))
    }

    return child
}

/**
 * Reads one step: a map by key, a list by numeric index, otherwise a reflective field. A
 * non-numeric list index and an unknown field both throw.
 */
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
    return field.get(o)
}

internal fun fieldByName(c: Class<*>, fieldName: String): Field? {

    return try {
        c.getDeclaredField(fieldName)
    } catch(e: NoSuchFieldException) {
        // fall back to a field whose @SerializedName matches, ignoring case
        c.declaredFields.firstOrNull {
            it.getAnnotation(SerializedName::class.java)?.value.equals(fieldName, true)
        }
    }



}
