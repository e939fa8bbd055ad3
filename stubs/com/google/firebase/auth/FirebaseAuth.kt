// Stand-in for the Firebase Auth sign-in service (phone sign-in only): no SMS is sent and no
// server is asked. PhoneAuthProvider issues the codes; signInWithCredential accepts only the code
// issued for that verification id. The signed-in user is kept in the running app's
// SharedPreferences, so it lasts for the app run (a new Application starts signed out).
package com.google.firebase.auth

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest

class FirebaseAuth private constructor() {

    val currentUser: FirebaseUser?
        get() {
            val uid = preferences().getString(KEY_UID, null) ?: return null
            return FirebaseUser(uid)
        }

    fun signOut() {
        preferences().edit().clear().apply()
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val phone = (credential as? PhoneAuthCredential)?.let { PhoneAuthProvider.phoneForCode(it.verificationId, it.smsCode) }
            ?: return Tasks.forException(
                FirebaseAuthInvalidCredentialsException(
                    "The sms verification code used to create the phone auth credential is invalid."
                )
            )
        val user = FirebaseUser(uidFor(phone))
        preferences().edit().putString(KEY_UID, user.uid).apply()
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private const val PREFERENCES = "FirebaseAuthStandIn"
        private const val KEY_UID = "uid"
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        private fun preferences(): SharedPreferences {
            val context = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        }

        /** The same phone number always gets the same 28-character uid. */
        private fun uidFor(phone: String): String {
            val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            val digest = MessageDigest.getInstance("SHA-256").digest(phone.toByteArray())
            return (0 until 28).map { chars[(digest[it].toInt() and 0xff) % chars.length] }.joinToString("")
        }
    }
}
