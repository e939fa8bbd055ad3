// Replacement for MaterialDialog-Android (shreyaspatil): a dialog with a title, a message and up to
// two buttons. A button does not close the dialog by itself: its listener calls dismiss(), as in
// the library.
package com.shreyaspatil.MaterialDialog

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton

/**
 * Unlike the library, whose builder also takes an animation, button icons and a cancelable
 * setting, this stub lays plain TextViews and AppCompatButtons in an AppCompatDialog.
 */
class MaterialDialog private constructor(builder: Builder) : AbstractDialog() {

    private val dialog = AppCompatDialog(builder.activity)

    init {
        val activity = builder.activity
        val density = activity.resources.displayMetrics.density
        val padding = (24 * density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding / 2)
        }
        builder.title?.let {
            content.addView(TextView(activity).apply {
                text = it
                textSize = 20f
                setTypeface(typeface, Typeface.BOLD)
            })
        }
        builder.message?.let {
            content.addView(TextView(activity).apply {
                text = it
                textSize = 16f
                setPadding(0, padding / 2, 0, 0)
            })
        }
        val buttons = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, padding / 2, 0, 0)
        }
        builder.negativeButton?.let { (name, listener) ->
            buttons.addView(AppCompatButton(activity).apply {
                text = name
                setOnClickListener { listener.onClick(this@MaterialDialog, BUTTON_NEGATIVE) }
            })
        }
        builder.positiveButton?.let { (name, listener) ->
            buttons.addView(AppCompatButton(activity).apply {
                text = name
                setOnClickListener { listener.onClick(this@MaterialDialog, BUTTON_POSITIVE) }
            })
        }
        content.addView(buttons)
        dialog.setContentView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun show() {
        dialog.show()
    }

    override fun dismiss() {
        dialog.dismiss()
    }

    class Builder(internal val activity: Activity) {
        internal var title: String? = null
        internal var message: String? = null
        internal var positiveButton: Pair<String, OnClickListener>? = null
        internal var negativeButton: Pair<String, OnClickListener>? = null

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setPositiveButton(name: String, onClickListener: OnClickListener): Builder {
            positiveButton = name to onClickListener
            return this
        }

        fun setNegativeButton(name: String, onClickListener: OnClickListener): Builder {
            negativeButton = name to onClickListener
            return this
        }

        fun build(): MaterialDialog = MaterialDialog(this)
    }
}
