// Stand-in for Stripe Android (billing service): confirms a payment intent without a server.
// It answers unpaid (status RequiresPaymentMethod with a last payment error) unless a test sets
// [Stripe.answerPaidForTests]. As with the SDK, the result comes back to the caller's
// onActivityResult, which hands it to [Stripe.onPaymentResult].
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.StripeIntent

class Stripe(context: Context, publishableKey: String) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The SDK starts its authentication screen for a result here. The stand-in has no such screen:
     * it decides the outcome now and delivers it to the activity's onActivityResult on the main
     * looper, after this call returns.
     */
    fun confirmPayment(activity: Activity, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        val data = resultData()
        mainHandler.post {
            // onActivityResult is protected: the SDK reaches it through the activity stack.
            val onActivityResult = Activity::class.java.getDeclaredMethod(
                "onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
            onActivityResult.isAccessible = true
            onActivityResult.invoke(activity, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data)
        }
    }

    /**
     * As [confirmPayment] for an activity, delivering to the fragment's onActivityResult.
     */
    @Suppress("DEPRECATION")
    fun confirmPayment(fragment: Fragment, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        val data = resultData()
        mainHandler.post { fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data) }
    }

    /**
     * Returns false when [requestCode] and [data] are not a confirmation's result. Otherwise the
     * callback gets the payment intent's state on the main looper and true is returned.
     */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null || !data.hasExtra(EXTRA_STATUS)) return false
        val status = StripeIntent.Status.valueOf(data.getStringExtra(EXTRA_STATUS)!!)
        val error = data.getStringExtra(EXTRA_ERROR_CODE)?.let {
            PaymentIntent.Error(it, data.getStringExtra(EXTRA_ERROR_MESSAGE))
        }
        val intent = PaymentIntent(status, error)
        mainHandler.post { callback.onSuccess(PaymentIntentResult(intent)) }
        return true
    }

    private fun resultData(): Intent {
        val data = Intent()
        if (answerPaidForTests) {
            data.putExtra(EXTRA_STATUS, StripeIntent.Status.Succeeded.name)
        } else {
            data.putExtra(EXTRA_STATUS, StripeIntent.Status.RequiresPaymentMethod.name)
                .putExtra(EXTRA_ERROR_CODE, UNPAID_CODE)
                .putExtra(EXTRA_ERROR_MESSAGE, UNPAID_MESSAGE)
        }
        return data
    }

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000

        /** Set by a test to have confirmations answer paid (status Succeeded). */
        @JvmStatic
        var answerPaidForTests = false

        private const val EXTRA_STATUS = "com.stripe.android.STATUS"
        private const val EXTRA_ERROR_CODE = "com.stripe.android.ERROR_CODE"
        private const val EXTRA_ERROR_MESSAGE = "com.stripe.android.ERROR_MESSAGE"
        private const val UNPAID_CODE = "payment_not_taken"
        private const val UNPAID_MESSAGE = "The payment was not taken: this build has no billing service."
    }
}
