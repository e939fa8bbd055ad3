// Stand-in for Stripe Android (billing service): the 3-D Secure 2 challenge settings. They are
// kept for the process; the stand-in shows no challenge screen.
package com.stripe.android

class PaymentAuthConfig private constructor(val stripe3ds2Config: Stripe3ds2Config) {

    class Builder {
        private var stripe3ds2Config = Stripe3ds2Config.Builder().build()

        fun set3ds2Config(stripe3ds2Config: Stripe3ds2Config): Builder {
            this.stripe3ds2Config = stripe3ds2Config
            return this
        }

        fun build(): PaymentAuthConfig = PaymentAuthConfig(stripe3ds2Config)
    }

    /** [timeout] is in minutes, as the SDK has it. */
    class Stripe3ds2Config private constructor(
        val timeout: Int,
        val uiCustomization: Stripe3ds2UiCustomization
    ) {
        class Builder {
            private var timeout = DEFAULT_TIMEOUT
            private var uiCustomization = Stripe3ds2UiCustomization.Builder().build()

            fun setTimeout(timeout: Int): Builder {
                require(timeout in MIN_TIMEOUT..MAX_TIMEOUT) { "Timeout value must be between $MIN_TIMEOUT and $MAX_TIMEOUT, inclusive." }
                this.timeout = timeout
                return this
            }

            fun setUiCustomization(uiCustomization: Stripe3ds2UiCustomization): Builder {
                this.uiCustomization = uiCustomization
                return this
            }

            fun build(): Stripe3ds2Config = Stripe3ds2Config(timeout, uiCustomization)
        }

        companion object {
            const val DEFAULT_TIMEOUT = 5
            private const val MIN_TIMEOUT = 5
            private const val MAX_TIMEOUT = 99
        }
    }

    /**
     * The SDK's UI customization also sets buttons, the toolbar and text boxes; this stub keeps
     * only the label settings.
     */
    class Stripe3ds2UiCustomization private constructor(val labelCustomization: Stripe3ds2LabelCustomization?) {
        class Builder {
            private var labelCustomization: Stripe3ds2LabelCustomization? = null

            fun setLabelCustomization(labelCustomization: Stripe3ds2LabelCustomization): Builder {
                this.labelCustomization = labelCustomization
                return this
            }

            fun build(): Stripe3ds2UiCustomization = Stripe3ds2UiCustomization(labelCustomization)
        }
    }

    /** [textFontSize] is in scaled pixels. */
    class Stripe3ds2LabelCustomization private constructor(val textFontSize: Int) {
        /**
         * Only the font size is kept; the SDK's label builder also takes text colors and a font
         * name.
         */
        class Builder {
            private var textFontSize = 0

            fun setTextFontSize(fontSize: Int): Builder {
                require(fontSize > 0) { "Font size must be greater than 0" }
                this.textFontSize = fontSize
                return this
            }

            fun build(): Stripe3ds2LabelCustomization = Stripe3ds2LabelCustomization(textFontSize)
        }
    }

    companion object {
        private var instance: PaymentAuthConfig? = null

        @JvmStatic
        fun init(config: PaymentAuthConfig) {
            instance = config
        }

        @JvmStatic
        fun get(): PaymentAuthConfig = instance ?: Builder().build().also { instance = it }
    }
}
