package qjh.liveauctionx.LiveStreaming

import android.view.View

import qjh.liveauctionx.R

/**
 * Keeps the group chat's input bar just above the keyboard. A height of 0 puts the bar back at
 * the bottom and closes the input opened by the chat bubble, so the next tap on the bubble opens
 * it again.
 */
internal class KeyboardHeightRunnable(private val activity: VideoActivity, private val height: Int) : Runnable {
    override fun run() {
        val inputBar = activity.findViewById<View>(R.id.group_chat_input_bar_view) ?: return
        if (height == 0) {
            inputBar.translationY = 0f
            if (activity.isChatClick) {
                activity.setFocus()
            }
        } else {
            inputBar.translationY = -height.toFloat()
        }
    }
}
