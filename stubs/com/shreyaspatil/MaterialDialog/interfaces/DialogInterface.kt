// Replacement for MaterialDialog-Android (shreyaspatil): what a button's listener gets to close
// the dialog with.
package com.shreyaspatil.MaterialDialog.interfaces

interface DialogInterface {
    fun dismiss()
}
