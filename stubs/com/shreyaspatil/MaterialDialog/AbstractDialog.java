// Replacement for MaterialDialog-Android (shreyaspatil): the base of the dialogs and their button
// listener. Java, as in the library, so listeners may take the dialog as nullable or not.
package com.shreyaspatil.MaterialDialog;

import com.shreyaspatil.MaterialDialog.interfaces.DialogInterface;

public abstract class AbstractDialog implements DialogInterface {
    /** The "which" a positive button's listener gets. */
    public static final int BUTTON_POSITIVE = 1;
    /** The "which" a negative button's listener gets. */
    public static final int BUTTON_NEGATIVE = -1;

    public interface OnClickListener {
        void onClick(DialogInterface dialogInterface, int which);
    }
}
