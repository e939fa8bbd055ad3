// Stand-in for the Firebase Instance ID service: the instance token is made on the device (random,
// kept in the app's SharedPreferences), no server is asked.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import android.util.Base64

class FirebaseInstanceId private constructor() {

    val instanceId: Task<InstanceIdResult>
        get() {
            val context = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            val prefs = context.getSharedPreferences("FirebaseInstanceIdStandIn", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null) ?: newToken().also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(InstanceIdResult(token))
        }

    private fun newToken(): String {
        val bytes = ByteArray(96)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
