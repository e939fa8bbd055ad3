// Replacement for Cloud Firestore's EventListener: receives each snapshot of a listened document
// or query (the error is null here, the in-process store does not fail a listen).
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
