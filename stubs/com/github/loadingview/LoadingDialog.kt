// Replacement for LoadingView's LoadingDialog: a spinner over the activity that the user cannot
// cancel, shown until hide().
package com.github.loadingview

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDialog

class LoadingDialog private constructor(activity: Activity) {

    private val dialog = AppCompatDialog(activity).apply {
        setContentView(ProgressBar(activity))
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun show(): LoadingDialog {
        dialog.show()
        return this
    }

    fun hide(): LoadingDialog {
        dialog.dismiss()
        return this
    }

    companion object {
        operator fun get(activity: Activity): LoadingDialog = LoadingDialog(activity)
    }
}
