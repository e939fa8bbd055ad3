// Stand-in for Stripe Android (billing service): a payment intent as a confirmation leaves it.
package com.stripe.android.model

class PaymentIntent(
    override val status: StripeIntent.Status?,
    /** Why the last confirmation did not take the payment; null when it did. */
    val lastPaymentError: Error?
) : StripeIntent {

    class Error(val code: String?, val message: String?)
}
