// Stand-in for the Firebase Auth sign-in service: phone verification without SMS. Each
// verifyPhoneNumber issues a fresh verification id and a 6-digit code, writes the code to the log
// (tag "FirebaseAuthStandIn") and calls onCodeSent on the main looper; a number that is not "+"
// and digits gets onVerificationFailed(FirebaseAuthInvalidCredentialsException).
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(e: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {
        }
    }

    class ForceResendingToken internal constructor()

    /**
     * The timeout, unit and activity are ignored, and onVerificationCompleted is never called.
     * Firebase can call it after instant verification or after reading the SMS itself.
     */
    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks
    ) {
        val main = Handler(Looper.getMainLooper())
        if (!phoneNumber.matches(Regex("\\+[0-9]+"))) {
            main.post {
                callbacks.onVerificationFailed(
                    FirebaseAuthInvalidCredentialsException(
                        "The format of the phone number provided is incorrect: $phoneNumber"
                    )
                )
            }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = String.format("%06d", random.nextInt(1_000_000))
        synchronized(issued) {
            issued.values.removeAll { it.application.get() !== currentApplication() }
            issued[verificationId] = Issued(phoneNumber, code, WeakReference(currentApplication()))
        }
        Log.i(TAG, "SMS code for $phoneNumber: $code")
        main.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks,
        forceResendingToken: ForceResendingToken?
    ) {
        // The resending token is ignored, and this simply issues a fresh id and code. Firebase
        // uses the token to force another SMS to be sent.
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks)
    }

    private class Issued(val phone: String, val code: String, val application: WeakReference<Any?>)

    companion object {
        private const val TAG = "FirebaseAuthStandIn"
        private val instance = PhoneAuthProvider()
        private val random = SecureRandom()
        private val issued = HashMap<String, Issued>()

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, code: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, code)

        /** The phone number when code is the one issued to verificationId in this app run, else null. */
        internal fun phoneForCode(verificationId: String, code: String?): String? = synchronized(issued) {
            issued[verificationId]
                ?.takeIf { it.code == code && it.application.get() === currentApplication() }
                ?.phone
        }

        private fun currentApplication(): Any? =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
    }
}
