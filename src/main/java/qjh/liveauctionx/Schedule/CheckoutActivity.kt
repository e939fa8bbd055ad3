/*
 * Collects card details and confirms a Stripe payment for a booking whose client secret, document
 * id, price and name come from the launching Intent. onCreate copies those extras into
 * PreferencesUtility and wires the pay button. The button builds confirm params from the card
 * widget and calls stripe.confirmPayment. The outcome returns through onActivityResult, where
 * stripe.onPaymentResult hands it to a callback that handles success, required action or failure.
 * isClick gates repeat taps, and isPaid records success: it lets the alert's Ok close the screen
 * and tells onDestroy whether to set the SCHEDULE document's ty back to the accepted booking type.
 */
package qjh.liveauctionx.Schedule

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.firestore.FirebaseFirestore
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentAuthConfig
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import com.stripe.android.view.CardInputWidget

import java.lang.ref.WeakReference

import qjh.liveauctionx.Enums.EnumsBooking
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility

class CheckoutActivity : AppCompatActivity() {

    /**
     * Client secret of the payment intent being confirmed; it is sent with the card details to
     * confirmPayment.
     */
    private lateinit var paymentIntentClientSecret: String
    /**
     * Id of the document in the SCHEDULE collection; onDestroy updates it when no payment
     * succeeded.
     */
    private lateinit var documentId: String
    /**
     * Name inserted into the success message.
     */
    private lateinit var name: String
    /**
     * Replaced on every confirm; onActivityResult decodes the result with whichever instance is
     * current.
     */
    private lateinit var stripe: Stripe
    /**
     * True from a pay tap until a result callback, or a tap without a complete card, resets it.
     */
    var isClick = false
    /**
     * Set only when the intent status is Succeeded; read by the alert's Ok button and by
     * onDestroy.
     */
    var isPaid = false

    /**
     * Extra keys the launching code must use; CLIENT_SECRET, DOCUMENT_ID and NAME are read with
     * !!, so a missing one throws in onCreate.
     */
    companion object {
        const val CLIENT_SECRET = "CLIENT_SECRET"
        const val DOCUMENT_ID = "DOCUMENT_ID"
        const val NAME = "NAME"
        const val PRICE = "PRICE"
        const val TAG = "CheckOut"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)

        // Initialised before the checkout fields below are written.
        PreferencesUtility.init(this)

        paymentIntentClientSecret = intent.getStringExtra(CLIENT_SECRET)!!
        documentId = intent.getStringExtra(DOCUMENT_ID)!!
        // An absent PRICE extra reads as 0; a price of 25 shows "Amount: $25".
        val price = intent.getIntExtra(PRICE, 0)
        name = intent.getStringExtra(NAME)!!

        // A zero or missing price closes the screen.
        if (price == 0)
            finish()

        // The checkout values stay stored while this screen lives; onDestroy resets them to null
        // and 0.
        PreferencesUtility.checkout_client_secret = paymentIntentClientSecret
        PreferencesUtility.checkout_did = documentId
        PreferencesUtility.checkout_price = price
        PreferencesUtility.checkout_name = name

        findViewById<TextView>(R.id.credit).text = "Amount: $" + price.toString()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(R.string.schedule_and_payment)

        // The processing overlay stays hidden until a pay tap.
        findViewById<LinearLayout>(R.id.processing_layout).visibility = View.GONE

        stripe = Stripe(applicationContext, PaymentConfiguration.getInstance(applicationContext).publishableKey)

        findViewById<Button>(R.id.payButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Blocks repeat taps while a confirmation is in flight. The payment result,
                // success or error, resets it.
                if (isClick) return
                isClick = true
                findViewById<LinearLayout>(R.id.processing_layout).visibility = View.VISIBLE

                // Null when the widget does not hold a complete, valid card.
                val paymentMethodCreateParams = findViewById<CardInputWidget>(R.id.cardInputWidget).paymentMethodCreateParams

                if (paymentMethodCreateParams != null) {
                    val confirmParams = ConfirmPaymentIntentParams
                            .createWithPaymentMethodCreateParams(paymentMethodCreateParams, paymentIntentClientSecret)
                    stripe = Stripe(applicationContext, PaymentConfiguration.getInstance(applicationContext).publishableKey)
                    // Starts confirmation; the outcome arrives later in onActivityResult.
                    stripe.confirmPayment(this@CheckoutActivity, confirmParams)
                } else {
                    // No complete card yet: nothing is confirmed, so the form is usable again.
                    isClick = false
                    findViewById<LinearLayout>(R.id.processing_layout).visibility = View.GONE
                }
            }
        })
    }

    /**
     * Shows an alert on the UI thread and does nothing when the activity reference is null. Ok
     * closes the screen only after a successful payment; after a failure the form stays open for a
     * retry.
     */
    private fun displayAlert(activity: Activity?, title: String, message: String) {
        if (activity == null) return
        runOnUiThread(object : Runnable {
            override fun run() {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(title)
                builder.setMessage(message)
                builder.setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        if (isPaid) finish()
                   }
                })
                val dlg = builder.create()
                dlg.show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle the result of stripe.confirmPayment
        val weakActivity = WeakReference<Activity>(this)
        stripe.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
            override fun onSuccess(result: PaymentIntentResult) {
                // Any status re-enables the pay button and hides the overlay.
                isClick = false
                findViewById<LinearLayout>(R.id.processing_layout).visibility = View.GONE

                val paymentIntent = result.intent
                val status = paymentIntent.status
                if (status == StripeIntent.Status.Succeeded) {
                    Log.d(TAG, "StripeIntent.Status.Succeeded")
                    // Payment completed successfully
                    val msg = "Payment succeeded " + name + " is looking forward to meet you!"
                    isPaid = true
                    displayAlert(weakActivity.get(), "Payment succeeded", msg)

                } else if (status == StripeIntent.Status.RequiresAction) {
                    Log.d(TAG, "StripeIntent.Status.RequiresAction")
                    // Payment requires action (for example: 3D Secure)
                    val uiCustomization = PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                            .setLabelCustomization(
                                    PaymentAuthConfig.Stripe3ds2LabelCustomization.Builder()
                                            .setTextFontSize(12)
                                            .build())
                            .build()
                    // Only sets the global 3DS2 settings: a timeout of 5 and a label font size of
                    // 12.
                    PaymentAuthConfig.init(
                            PaymentAuthConfig.Builder()
                                    .set3ds2Config(PaymentAuthConfig.Stripe3ds2Config.Builder()
                                            .setTimeout(5)
                                            .setUiCustomization(uiCustomization)
                                            .build())
                                    .build()
                    )
                } else {
                    // Any status other than Succeeded or RequiresAction counts as failure; the
                    // alert shows lastPaymentError's message, or an empty string if there is none.
                    findViewById<LinearLayout>(R.id.processing_layout).visibility = View.GONE
                    // Payment failed - allow retrying using a different payment method
                    val errorCode = paymentIntent.lastPaymentError?.code
                    val errorMsg = paymentIntent.lastPaymentError?.message ?: ""
                    displayAlert(weakActivity.get(), "Payment failed", errorMsg)
                }
            }

            // Request or API failures show the exception's text and leave the form usable again.
            override fun onError(e: Exception) {
                isClick = false
                findViewById<LinearLayout>(R.id.processing_layout).visibility = View.GONE
                displayAlert(weakActivity.get(), "Payment failed", e.toString())
            }
        })
    }

    /**
     * The action bar's up arrow acts like back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()

        // Without a successful payment, the booking's ty field goes back to
        // EnumsBooking.accepted.type; the write is started but not awaited.
        if (!isPaid) {
            val db = FirebaseFirestore.getInstance().collection("SCHEDULE")
            db.document(documentId).update(mapOf("ty" to EnumsBooking.accepted.type))
        }
        // The stored checkout values are cleared whether or not payment succeeded.
        PreferencesUtility.checkout_client_secret = null
        PreferencesUtility.checkout_did = null
        PreferencesUtility.checkout_price = 0
        PreferencesUtility.checkout_name = null
    }
}
