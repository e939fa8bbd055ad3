package qjh.liveauctionx.LiveStreaming

import com.shreyaspatil.MaterialDialog.AbstractDialog
import com.shreyaspatil.MaterialDialog.interfaces.DialogInterface

/**
 * Cancel on the ban confirmation only closes the dialog; nothing is written.
 */
internal object on_option_click_cancel : AbstractDialog.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        dialogInterface?.dismiss()
    }
}
