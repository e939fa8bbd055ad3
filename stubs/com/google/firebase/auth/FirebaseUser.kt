// Stand-in for the Firebase Auth sign-in service: the signed-in user (uid stable per phone number).
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String)
