// Replacement for Cloud Firestore's FirebaseFirestoreException: the error of a failed Firestore
// call, with its code (an update of a missing document fails with NOT_FOUND).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code {
        NOT_FOUND
    }
}
