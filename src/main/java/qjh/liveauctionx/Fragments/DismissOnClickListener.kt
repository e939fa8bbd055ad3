/*
 * Shared stateless dialog button handler that dismisses whichever dialog was clicked, whatever the
 * button.
 */
package qjh.liveauctionx.Fragments

import android.content.DialogInterface

internal object DismissOnClickListener :DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
