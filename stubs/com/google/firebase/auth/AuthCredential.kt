// Stand-in for the Firebase Auth sign-in service: a credential handed to signInWithCredential.
package com.google.firebase.auth

abstract class AuthCredential internal constructor()
