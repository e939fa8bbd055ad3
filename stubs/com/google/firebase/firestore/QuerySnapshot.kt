// Replacement for Cloud Firestore's QuerySnapshot: the documents matching a query at one moment,
// in the query's order, with the changes since the listener's previous snapshot (all ADDED the
// first time and for get()).
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    private val docs: List<QueryDocumentSnapshot>,
    private val changes: List<DocumentChange>
) : Iterable<QueryDocumentSnapshot> {

    val documents: List<DocumentSnapshot>
        get() = docs

    val documentChanges: List<DocumentChange>
        @JvmName("documentChangesList") get() = changes

    fun getDocumentChanges(): List<DocumentChange> = changes

    fun size(): Int = docs.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = docs.iterator()
}
