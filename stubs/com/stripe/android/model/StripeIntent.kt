// Stand-in for Stripe Android (billing service): the shared shape of a payment intent and its states.
package com.stripe.android.model

interface StripeIntent {
    val status: Status?

    enum class Status {
        RequiresPaymentMethod,
        RequiresAction,
        Succeeded
    }
}
