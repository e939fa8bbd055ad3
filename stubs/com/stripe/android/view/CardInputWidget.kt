// Stand-in for Stripe Android (billing service): the card entry view. It holds a card number,
// an expiry date (MM/YY) and a CVC, and gives the card to pay with once all three are valid.
package com.stripe.android.view

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.PaymentMethodCreateParams
import java.util.Calendar

/**
 * Unlike the SDK's widget, this stub shows no card brand, postal code or error highlighting, and
 * checks only for 12 to 19 digits passing Luhn, not per card brand.
 */
class CardInputWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val cardNumberEditText = field("Card number", 19 + 4, InputType.TYPE_CLASS_NUMBER, 3f)
    private val expiryDateEditText = field("MM/YY", 5, InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, 1.2f)
    private val cvcEditText = field("CVC", 4, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 1f)

    init {
        orientation = HORIZONTAL
        addView(cardNumberEditText)
        addView(expiryDateEditText)
        addView(cvcEditText)
    }

    /** The entered card, or null while any field is missing or invalid. */
    private val paymentMethodCard: PaymentMethodCreateParams.Card?
        get() {
            val number = cardNumberEditText.text.toString().filter { it.isDigit() }
            if (number.length !in 12..19 || !passesLuhn(number)) return null
            // The SDK's expiry field adds the slash while digits are typed; here the text must
            // already hold one, so 1225 gives null.
            val expiry = expiryDateEditText.text.toString().split("/")
            if (expiry.size != 2) return null
            val month = expiry[0].trim().toIntOrNull() ?: return null
            val year = expiry[1].trim().toIntOrNull()?.let { if (it < 100) 2000 + it else it } ?: return null
            if (month !in 1..12) return null
            val now = Calendar.getInstance()
            val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
            if (year * 12 + month < thisMonth) return null
            val cvc = cvcEditText.text.toString()
            if (cvc.length !in 3..4 || !cvc.all { it.isDigit() }) return null
            return PaymentMethodCreateParams.Card(number, month, year, cvc)
        }

    /** What a payment is confirmed with, or null while no valid card is entered. */
    val paymentMethodCreateParams: PaymentMethodCreateParams?
        get() = paymentMethodCard?.let { PaymentMethodCreateParams.create(it) }

    fun setCardNumber(cardNumber: String?) {
        cardNumberEditText.setText(cardNumber)
    }

    fun setExpiryDate(month: Int, year: Int) {
        expiryDateEditText.setText(String.format("%02d/%02d", month, year % 100))
    }

    fun setCvcCode(cvcCode: String?) {
        cvcEditText.setText(cvcCode)
    }

    private fun field(hint: String, maxLength: Int, inputType: Int, weight: Float): EditText =
        EditText(context).also {
            it.hint = hint
            it.inputType = inputType
            it.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            it.isSingleLine = true
            it.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, weight)
        }

    private fun passesLuhn(number: String): Boolean {
        var sum = 0
        number.reversed().forEachIndexed { index, c ->
            var digit = c - '0'
            if (index % 2 == 1) {
                digit *= 2
                if (digit > 9) digit -= 9
            }
            sum += digit
        }
        return sum % 10 == 0
    }
}
