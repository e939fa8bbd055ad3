// Stand-in for Stripe Android (billing service): the publishable key setting that
// `Stripe(context, publishableKey)` is made with. Nothing here reaches a server.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {

    companion object {
        private const val PREFS_NAME = "PaymentConfiguration"
        private const val KEY_PUBLISHABLE_KEY = "key_publishable_key"

        private var instance: PaymentConfiguration? = null

        /**
         * Keeps the key for the app's lifetime, and in preferences so a restarted process finds it
         * again, as the SDK does.
         */
        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            instance = PaymentConfiguration(publishableKey)
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_PUBLISHABLE_KEY, publishableKey).apply()
        }

        /**
         * The configuration given to [init]; throws when [init] never ran.
         */
        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration {
            instance?.let { return it }
            val stored = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PUBLISHABLE_KEY, null)
                ?: throw IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().")
            return PaymentConfiguration(stored).also { instance = it }
        }
    }
}
