// Replacement for Cloud Firestore's DocumentSnapshot: a document's fields as read from the
// in-process store at one moment (no fields when the document does not exist). Field names may be
// paths ("a.b" reads b inside the map a).
package com.google.firebase.firestore

import com.google.firebase.Timestamp

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?
) {
    val id: String
        get() = reference.id

    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any>?
        get() = fields as Map<String, Any>?

    fun exists(): Boolean = fields != null

    operator fun get(field: String): Any? {
        val value = fields?.let { fieldAt(it, field) }
        return if (value === Missing) null else value
    }

    fun getString(field: String): String? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getTimestamp(field: String): Timestamp? = typed(field)

    private inline fun <reified T> typed(field: String): T? {
        val value = get(field) ?: return null
        return value as? T
            ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }

    override fun toString(): String = "DocumentSnapshot{key=${reference.path}, data=$fields}"
}

/** A document of a query result: it always exists. */
class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {
    override val data: Map<String, Any>
        get() = super.data!!
}
