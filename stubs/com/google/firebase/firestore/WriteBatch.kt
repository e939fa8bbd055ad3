// Replacement for Cloud Firestore's WriteBatch: deletes collected and then applied together by
// commit().
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor() {
    private val writes = ArrayList<FirestoreStore.Write>()

    fun delete(documentRef: DocumentReference): WriteBatch = apply {
        writes.add(FirestoreStore.Write.Delete(documentRef.path))
    }

    fun commit(): Task<Void> = commitWrites(*writes.toTypedArray())
}
