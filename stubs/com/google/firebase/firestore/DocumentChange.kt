// Replacement for Cloud Firestore's DocumentChange: one document that entered (ADDED), changed in
// (MODIFIED) or left (REMOVED) a listened query since its previous snapshot.
package com.google.firebase.firestore

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type {
        ADDED,
        MODIFIED,
        REMOVED
    }
}
