package qjh.liveauctionx.LiveStreaming

import android.content.DialogInterface

/**
 * OK on the failed-payment dialog only closes it.
 */
internal object hang_flower_fail_ok_listener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
