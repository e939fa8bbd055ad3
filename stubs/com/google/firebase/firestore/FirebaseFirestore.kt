// Replacement for Cloud Firestore: the entry point of the in-process document store kept for the
// running app (see FirestoreStore). Nothing is fetched from or sent to a server.
package com.google.firebase.firestore

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath.trim('/'))

    fun batch(): WriteBatch = WriteBatch()

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
