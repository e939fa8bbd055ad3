// Stand-in for the Firebase Auth sign-in service: a phone credential, a verification id with the
// SMS code entered for it.
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String?) :
    AuthCredential()
