// Replacement for Cloud Firestore's DocumentReference: one document path of the in-process store
// with its reads, writes (update fails with NOT_FOUND when the document is missing) and listener.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(val path: String) {

    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference("$path/${collectionPath.trim('/')}")

    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(this, FirestoreStore.current().read(path)))

    /**
     * Only a Map can be written here, because asFields throws IllegalArgumentException for any
     * other object, unlike Firestore, which also turns plain objects into fields.
     */
    fun set(data: Any): Task<Void> = commitWrites(FirestoreStore.Write.Set(path, asFields(data), false))

    fun set(data: Any, options: SetOptions): Task<Void> =
        commitWrites(FirestoreStore.Write.Set(path, asFields(data), options.merge))

    fun update(data: Map<String, Any?>): Task<Void> = commitWrites(FirestoreStore.Write.Update(path, data))

    fun delete(): Task<Void> = commitWrites(FirestoreStore.Write.Delete(path))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val store = FirestoreStore.current()
        val registration = FirestoreStore.DocumentRegistration(store, this, listener)
        store.register(registration)
        registration.start()
        return registration
    }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = "DocumentReference($path)"
}

internal fun commitWrites(vararg writes: FirestoreStore.Write): Task<Void> {
    val error = FirestoreStore.current().commit(writes.toList())
    return if (error == null) Tasks.forResult(null) else Tasks.forException(error)
}

/** The fields of a written document: the store keeps maps only. */
@Suppress("UNCHECKED_CAST")
internal fun asFields(data: Any): Map<String, Any?> =
    data as? Map<String, Any?> ?: throw IllegalArgumentException("Only maps can be written: ${data.javaClass.name}")
