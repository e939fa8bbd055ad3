// Stand-in for Stripe Android (billing service): the outcome of a confirmation, handed to
// `ApiResultCallback.onSuccess` by `Stripe.onPaymentResult`.
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult(val intent: PaymentIntent)
