// Stand-in for Stripe Android (billing service): the card details a payment is confirmed with.
package com.stripe.android.model

class PaymentMethodCreateParams private constructor(val card: Card) {

    class Card(
        val number: String,
        val expiryMonth: Int,
        val expiryYear: Int,
        val cvc: String
    )

    companion object {
        @JvmStatic
        fun create(card: Card): PaymentMethodCreateParams = PaymentMethodCreateParams(card)
    }
}
