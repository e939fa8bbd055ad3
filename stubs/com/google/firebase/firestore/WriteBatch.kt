// Replacement for Cloud Firestore's WriteBatch: writes collected and then applied together by
// commit(), all or none (none when an update finds its document missing).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor() {
    private val writes = ArrayList<FirestoreStore.Write>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = apply {
        writes.add(FirestoreStore.Write.Set(documentRef.path, asFields(data), false))
    }

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): WriteBatch = apply {
        writes.add(FirestoreStore.Write.Set(documentRef.path, asFields(data), options.merge))
    }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = apply {
        writes.add(FirestoreStore.Write.Update(documentRef.path, data))
    }

    fun delete(documentRef: DocumentReference): WriteBatch = apply {
        writes.add(FirestoreStore.Write.Delete(documentRef.path))
    }

    fun commit(): Task<Void> = commitWrites(*writes.toTypedArray())
}
