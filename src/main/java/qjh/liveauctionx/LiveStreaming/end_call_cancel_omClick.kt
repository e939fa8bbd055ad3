package qjh.liveauctionx.LiveStreaming

import android.content.DialogInterface

/**
 * Cancel on the end-stream dialog only closes it; the stream goes on.
 */
internal object end_call_cancel_omClick : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
