// Replacement for Cloud Firestore: how the in-process store keeps, changes and compares field
// values (whole numbers as Long, lists as ArrayList, maps as HashMap, dates as Timestamp; values
// compared in Firestore's type order).
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

/** Marks a field that a lookup did not find. */
internal object Missing

/** Turns a value written by the app into the form the store keeps. */
internal fun normalize(v: Any?): Any? = when (v) {
    is Int -> v.toLong()
    is Short -> v.toLong()
    is Byte -> v.toLong()
    is Float -> v.toDouble()
    is Date -> Timestamp(v)
    is FieldValue -> v
    is Map<*, *> -> HashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k as String] = normalize(x) } }
    is Collection<*> -> ArrayList(v.map { normalize(it) })
    is Array<*> -> ArrayList(v.map { normalize(it) })
    else -> v
}

internal fun deepCopy(fields: Map<String, Any?>): HashMap<String, Any?> =
    HashMap<String, Any?>().also { m -> fields.forEach { (k, v) -> m[k] = copyValue(v) } }

private fun copyValue(v: Any?): Any? = when (v) {
    is Map<*, *> -> HashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k as String] = copyValue(x) } }
    is List<*> -> ArrayList(v.map { copyValue(it) })
    else -> v
}

/** set(): the fields of data go into target; nested maps are merged, FieldValues applied. */
internal fun mergeInto(target: HashMap<String, Any?>, data: Map<String, Any?>, time: Timestamp): HashMap<String, Any?> {
    for ((k, raw) in data) {
        when (val v = normalize(raw)) {
            is FieldValue -> applyField(target, k, v, time)
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val inner = target[k] as? HashMap<String, Any?> ?: HashMap()
                target[k] = mergeInto(inner, v as Map<String, Any?>, time)
            }
            else -> target[k] = v
        }
    }
    return target
}

/** update(): each key is a field path ("a.b" reaches into the map a); a value replaces the field. */
internal fun updateFields(target: HashMap<String, Any?>, data: Map<String, Any?>, time: Timestamp): HashMap<String, Any?> {
    for ((path, raw) in data) {
        val segments = path.split('.')
        var map = target
        for (segment in segments.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            map = map[segment] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { map[segment] = it }
        }
        val v = normalize(raw)
        if (v is FieldValue) applyField(map, segments.last(), v, time) else map[segments.last()] = resolveNested(v, time)
    }
    return target
}

/** Resolves FieldValues inside a map value that replaces a field. */
private fun resolveNested(v: Any?, time: Timestamp): Any? {
    @Suppress("UNCHECKED_CAST")
    return if (v is Map<*, *>) mergeInto(HashMap(), v as Map<String, Any?>, time) else v
}

private fun applyField(map: HashMap<String, Any?>, key: String, fieldValue: FieldValue, time: Timestamp) {
    val old = map[key]
    when (fieldValue) {
        is FieldValue.Delete -> map.remove(key)
        is FieldValue.ServerTimestamp -> map[key] = time
        is FieldValue.Increment -> {
            val n = fieldValue.operand
            map[key] = when {
                old !is Long && old !is Double -> n
                old is Long && n is Long -> old + n
                else -> (old as Number).toDouble() + n.toDouble()
            }
        }
        is FieldValue.ArrayUnion -> {
            val list = ArrayList((old as? List<*>) ?: emptyList<Any?>())
            for (e in fieldValue.elements.map { normalize(it) }) {
                if (list.none { valuesEqual(it, e) }) list.add(e)
            }
            map[key] = list
        }
        is FieldValue.ArrayRemove -> {
            val list = ArrayList((old as? List<*>) ?: emptyList<Any?>())
            val remove = fieldValue.elements.map { normalize(it) }
            list.removeAll { e -> remove.any { valuesEqual(it, e) } }
            map[key] = list
        }
    }
}

/** The value at a field path ("a.b" reaches into the map a), or Missing. */
internal fun fieldAt(fields: Map<String, Any?>, path: String): Any? {
    var value: Any? = fields
    for (segment in path.split('.')) {
        val map = value as? Map<*, *> ?: return Missing
        if (!map.containsKey(segment)) return Missing
        value = map[segment]
    }
    return value
}

/** Firestore's order of value types: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
private fun typeOrder(v: Any?): Int = when (v) {
    null -> 0
    is Boolean -> 1
    is Long, is Double -> 2
    is Timestamp -> 3
    is String -> 4
    is DocumentReference -> 6
    is List<*> -> 8
    is Map<*, *> -> 9
    else -> 10
}

internal fun sameType(a: Any?, b: Any?): Boolean = typeOrder(a) == typeOrder(b)

internal fun valuesEqual(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number -> compareValues(a, b) == 0
    a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { valuesEqual(a[it], b[it]) }
    a is Map<*, *> && b is Map<*, *> -> a.keys == b.keys && a.keys.all { valuesEqual(a[it], b[it]) }
    else -> a == b
}

internal fun compareValues(a: Any?, b: Any?): Int {
    val ta = typeOrder(a)
    val tb = typeOrder(b)
    if (ta != tb) return ta.compareTo(tb)
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else compareNumbers(a.toDouble(), (b as Number).toDouble())
        is Double -> compareNumbers(a, (b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
        is List<*> -> {
            val other = b as List<*>
            for (i in 0 until minOf(a.size, other.size)) {
                val c = compareValues(a[i], other[i])
                if (c != 0) return c
            }
            a.size.compareTo(other.size)
        }
        is Map<*, *> -> {
            val other = b as Map<*, *>
            val ka = a.keys.map { it as String }.sorted()
            val kb = other.keys.map { it as String }.sorted()
            for (i in 0 until minOf(ka.size, kb.size)) {
                val c = ka[i].compareTo(kb[i]).takeIf { it != 0 } ?: compareValues(a[ka[i]], other[kb[i]])
                if (c != 0) return c
            }
            ka.size.compareTo(kb.size)
        }
        else -> 0
    }
}

/** NaN sorts before every other number, as in Firestore. */
private fun compareNumbers(a: Double, b: Double): Int = when {
    a.isNaN() && b.isNaN() -> 0
    a.isNaN() -> -1
    b.isNaN() -> 1
    else -> a.compareTo(b)
}
