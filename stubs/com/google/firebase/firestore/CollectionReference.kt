// Replacement for Cloud Firestore's CollectionReference: a collection (or sub-collection) of the
// in-process store; add() stores a document under a new random id.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CollectionReference internal constructor(val path: String) : Query(path) {

    val id: String
        get() = path.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference = DocumentReference("$path/${documentPath.trim('/')}")

    fun add(data: Any): Task<DocumentReference> {
        val reference = document(newId())
        val error = FirestoreStore.current().commit(listOf(FirestoreStore.Write.Set(reference.path, asFields(data), false)))
        return if (error == null) Tasks.forResult(reference) else Tasks.forException(error)
    }

    private fun newId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    companion object {
        private val random = java.security.SecureRandom()
    }
}
