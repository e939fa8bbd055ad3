// Replacement for Cloud Firestore's Query: filters, order and limit over one collection of the
// in-process store, read once with get() or followed with addSnapshotListener(). Values compare as
// Firestore compares them; a range filter only matches values of the same type.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val collectionPath: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null
) {
    enum class Direction {
        ASCENDING,
        DESCENDING
    }

    /**
     * Only these four operators exist here, while Firestore also offers filters such as
     * less-than-or-equal, not-equal, array-contains and in.
     */
    internal enum class Operator {
        EQUAL,
        LESS_THAN,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL
    }

    internal class Filter(val field: String, val operator: Operator, value: Any?) {
        private val value = normalize(value)

        fun matches(fields: Map<String, Any?>): Boolean {
            val v = fieldAt(fields, field)
            if (v === Missing) return false
            if (operator == Operator.EQUAL) return valuesEqual(v, value)
            if (!sameType(v, value)) return false
            val c = compareValues(v, value)
            return when (operator) {
                Operator.LESS_THAN -> c < 0
                Operator.GREATER_THAN -> c > 0
                else -> c >= 0
            }
        }
    }

    private fun where(field: String, operator: Operator, value: Any?): Query =
        Query(collectionPath, filters + Filter(field, operator, value), orders, limit)

    fun whereEqualTo(field: String, value: Any?): Query = where(field, Operator.EQUAL, value)

    fun whereLessThan(field: String, value: Any): Query = where(field, Operator.LESS_THAN, value)

    fun whereGreaterThan(field: String, value: Any): Query = where(field, Operator.GREATER_THAN, value)

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query =
        where(field, Operator.GREATER_THAN_OR_EQUAL, value)

    fun orderBy(field: String, direction: Direction): Query =
        Query(collectionPath, filters, orders + (field to direction), limit)

    fun limit(limit: Long): Query = Query(collectionPath, filters, orders, limit)

    fun get(): Task<QuerySnapshot> {
        val docs = run(FirestoreStore.current())
        return Tasks.forResult(QuerySnapshot(docs, docs.map { DocumentChange(DocumentChange.Type.ADDED, it) }))
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val store = FirestoreStore.current()
        val registration = FirestoreStore.QueryRegistration(store, this, listener)
        store.register(registration)
        registration.start()
        return registration
    }

    /**
     * The matching documents in order. Without orderBy, a range filter orders by its field;
     * documents lacking an ordered field are left out; ties go by document id.
     */
    internal fun run(store: FirestoreStore): List<QueryDocumentSnapshot> {
        val order = orders.ifEmpty {
            filters.firstOrNull { it.operator != Operator.EQUAL }?.let { listOf(it.field to Direction.ASCENDING) }
                ?: emptyList()
        }
        val lastDirection = order.lastOrNull()?.second ?: Direction.ASCENDING
        // Any mix of filters and orders runs here without an index, whereas Firestore rejects some
        // of these queries until a matching composite index exists.
        val sorted = store.documentsIn(collectionPath)
            .filter { (_, fields) -> filters.all { it.matches(fields) } && order.all { fieldAt(fields, it.first) !== Missing } }
            .sortedWith { a, b ->
                for ((field, direction) in order) {
                    val c = compareValues(fieldAt(a.second, field), fieldAt(b.second, field))
                    if (c != 0) return@sortedWith if (direction == Direction.ASCENDING) c else -c
                }
                val c = a.first.compareTo(b.first)
                if (lastDirection == Direction.ASCENDING) c else -c
            }
        return (if (limit != null) sorted.take(limit.toInt()) else sorted)
            .map { (id, fields) -> QueryDocumentSnapshot(DocumentReference("$collectionPath/$id"), fields) }
    }
}
