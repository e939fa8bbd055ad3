// Stand-in for the Firebase Auth sign-in service: the result of a successful sign-in.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
