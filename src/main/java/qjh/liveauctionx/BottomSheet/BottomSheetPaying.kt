package qjh.liveauctionx.BottomSheet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import com.stripe.android.view.CardInputWidget

import de.hdodenhof.circleimageview.CircleImageView

import java.math.BigDecimal
import java.math.RoundingMode

import qjh.liveauctionx.Enums.EnumsLivestreamPayment
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility

/**
 * A gift to the host of the live room. The payer enters an amount in dollars; Send writes a HANG
 * document in the PENDING state: uid, name, um and myu are the host's, ouid, oname, uom and otu
 * the payer's, pr the amount in cents and csai the host's Stripe connect id. The server answers
 * by setting the document to CLIENT_SECRET_CREATED with a client_secret, which VideoActivity hands
 * to receive: the card form appears and Pay confirms the payment with Stripe. The server then
 * marks the document PAID or FAIL, and VideoActivity closes this sheet. A payment that Stripe
 * turns down here is shown at once, and Pay can be tried again.
 */
class BottomSheetPaying(
    private val hostUid: String,
    private val hostUrl: String?,
    private val hostName: String?,
    private val hostUsername: String?,
    private val connectId: String
) : BottomSheetDialogFragment() {

    companion object {
        /** The HANG document was written. */
        const val SEND_REQUEST = 0
        /** The card payment was handed to Stripe. */
        const val PAY = 1
        /** The payer closed the sheet. */
        const val CANCEL = 2
    }

    interface BottomSheetListener {
        fun onOptionClick(index: Int)
    }

    private var listener: BottomSheetListener? = null
    /**
     * Set by receive; the card form is shown once it is known.
     */
    private var clientSecret: String? = null
    private var isSending = false
    private var stripe: Stripe? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        PreferencesUtility.init(context)
        // A host that is not a listener leaves it null; the sheet works the same.
        listener = context as? BottomSheetListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_paying, container, false)

        val name = hostName ?: hostUsername ?: "A"
        view.findViewById<TextView>(R.id.bottom_sheet_paying_name).text = name
        view.findViewById<TextView>(R.id.bottom_sheet_paying_username).text = "@${hostUsername ?: ""}"
        Utility.setProfileImage(
            inflater.context, hostUrl, name,
            view.findViewById(R.id.bottom_sheet_paying_image_label),
            view.findViewById<CircleImageView>(R.id.bottom_sheet_paying_image_view),
            view.findViewById<CircleImageView>(R.id.bottom_sheet_paying_default_image_view)
        )

        view.findViewById<Button>(R.id.bottom_sheet_paying_send_button).setSafeOnClickListener {
            sendRequest(view)
        }
        view.findViewById<Button>(R.id.bottom_sheet_paying_pay_button).setSafeOnClickListener {
            pay(view)
        }
        view.findViewById<Button>(R.id.bottom_sheet_paying_cancel_button).setSafeOnClickListener {
            listener?.onOptionClick(CANCEL)
            dismiss()
        }

        if (clientSecret != null) {
            showCardForm(view)
        }
        return view
    }

    /**
     * Receives the payment's client secret from the server's answer and shows the card form.
     */
    fun receive(clientSecret: String) {
        this.clientSecret = clientSecret
        view?.let { showCardForm(it) }
    }

    /**
     * "10" and "10.5" are dollars; the document stores cents, rounded to the nearest cent.
     */
    private fun sendRequest(view: View) {
        if (isSending) return
        val amountEditText = view.findViewById<EditText>(R.id.bottom_sheet_paying_amount_edit_text)
        val amount = amountEditText.text.toString().trim().toBigDecimalOrNull()
        if (amount == null || amount <= BigDecimal.ZERO) {
            amountEditText.error = "Enter an amount"
            return
        }
        val cents = amount.multiply(BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toLong()
        isSending = true
        view.findViewById<Button>(R.id.bottom_sheet_paying_send_button).isEnabled = false
        setStatus(view, "Sending…")

        val hang = mutableMapOf<String, Any>(
            "uid" to hostUid,
            "ouid" to FirebaseAuth.getInstance().currentUser!!.uid,
            "pr" to cents,
            "ty" to EnumsLivestreamPayment.PENDING.type,
            "name" to (hostName ?: hostUsername ?: ""),
            "um" to (hostUsername ?: ""),
            "oname" to (PreferencesUtility.profile_name ?: PreferencesUtility.username ?: ""),
            "uom" to (PreferencesUtility.username ?: ""),
            "csai" to connectId,
            "item" to "Live stream gift",
            "t" to FieldValue.serverTimestamp()
        )
        hostUrl?.let { hang["myu"] = it }
        PreferencesUtility.image_url?.let { hang["otu"] = it }

        FirebaseFirestore.getInstance().collection("HANG").add(hang)
            .addOnSuccessListener {
                listener?.onOptionClick(SEND_REQUEST)
                // The server's answer may already have arrived.
                if (clientSecret == null) {
                    this.view?.let { v -> setStatus(v, "Preparing the payment…") }
                }
            }
            .addOnFailureListener {
                isSending = false
                this.view?.let { v ->
                    v.findViewById<Button>(R.id.bottom_sheet_paying_send_button).isEnabled = true
                    setStatus(v, null)
                }
                context?.let { c -> Toast.makeText(c, "Try again", Toast.LENGTH_LONG).show() }
            }
    }

    private fun showCardForm(view: View) {
        view.findViewById<LinearLayout>(R.id.bottom_sheet_paying_amount_layout).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.bottom_sheet_paying_card_layout).visibility = View.VISIBLE
        setStatus(view, null)
    }

    /**
     * Stripe answers through onActivityResult. The gift itself is settled by the server, which
     * marks the HANG document PAID or FAIL.
     */
    private fun pay(view: View) {
        val secret = clientSecret ?: return
        val cardParams = view.findViewById<CardInputWidget>(R.id.bottom_sheet_paying_card_input_widget).paymentMethodCreateParams
        if (cardParams == null) {
            Toast.makeText(requireContext(), "Check the card details", Toast.LENGTH_LONG).show()
            return
        }
        view.findViewById<Button>(R.id.bottom_sheet_paying_pay_button).isEnabled = false
        setStatus(view, "Processing payment…")
        val appContext = requireContext().applicationContext
        val confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(cardParams, secret)
        stripe = Stripe(appContext, PaymentConfiguration.getInstance(appContext).publishableKey)
        stripe?.confirmPayment(this, confirmParams)
        listener?.onOptionClick(PAY)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        stripe?.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
            override fun onSuccess(result: PaymentIntentResult) {
                val v = view ?: return
                if (result.intent.status == StripeIntent.Status.Succeeded) {
                    setStatus(v, "Paid, waiting for the confirmation…")
                } else {
                    paymentFailed(v, result.intent.lastPaymentError?.message)
                }
            }

            override fun onError(e: Exception) {
                view?.let { v -> paymentFailed(v, e.message) }
            }
        })
    }

    private fun paymentFailed(view: View, message: String?) {
        setStatus(view, null)
        view.findViewById<Button>(R.id.bottom_sheet_paying_pay_button).isEnabled = true
        Toast.makeText(requireContext(), "Payment failed" + (message?.let { ": $it" } ?: ""), Toast.LENGTH_LONG).show()
    }

    /**
     * A null text hides the status line and its spinner.
     */
    private fun setStatus(view: View, text: String?) {
        val status = view.findViewById<TextView>(R.id.bottom_sheet_paying_status)
        val progress = view.findViewById<ProgressBar>(R.id.bottom_sheet_paying_progress_bar)
        status.text = text
        status.visibility = if (text == null) View.GONE else View.VISIBLE
        progress.visibility = if (text == null) View.GONE else View.VISIBLE
    }
}
