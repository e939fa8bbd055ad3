// Replacement for Cloud Firestore's ListenerRegistration: remove() stops a snapshot listener;
// events already posted for it are dropped.
package com.google.firebase.firestore

interface ListenerRegistration {
    fun remove()
}
