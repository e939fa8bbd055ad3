// Replacement for Cloud Firestore's FirebaseFirestoreException: the error of a failed Firestore
// call (an update of a missing document fails with one).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String) : FirebaseException(message)
