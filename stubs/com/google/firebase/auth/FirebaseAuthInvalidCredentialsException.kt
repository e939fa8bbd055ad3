// Stand-in for the Firebase Auth sign-in service: the error for a malformed phone number or a
// wrong SMS code.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)
