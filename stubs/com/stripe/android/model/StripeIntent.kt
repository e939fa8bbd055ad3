// Stand-in for Stripe Android (billing service): the shared shape of a payment intent and its states.
package com.stripe.android.model

interface StripeIntent {
    val id: String?
    val clientSecret: String?
    val status: Status?

    enum class Status(val code: String) {
        RequiresPaymentMethod("requires_payment_method"),
        RequiresAction("requires_action"),
        Succeeded("succeeded");

        override fun toString(): String = code
    }
}
