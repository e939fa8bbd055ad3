/*
 * Dismisses whichever Flashbar it is attached to when that bar is tapped.
 */
package qjh.liveauctionx

import com.andrognito.flashbar.Flashbar

class DismissOnTapListener : Flashbar.OnTapListener {
    override fun onTap(flashbar: Flashbar) {
        flashbar.dismiss()
    }
}
