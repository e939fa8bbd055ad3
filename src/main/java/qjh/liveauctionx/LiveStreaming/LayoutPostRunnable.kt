package qjh.liveauctionx.LiveStreaming

/**
 * Posted to the root layout, so it runs once the window is attached and laid out: only then can
 * the keyboard height provider show its popup.
 */
internal class LayoutPostRunnable(private val activity: VideoActivity) : Runnable {
    override fun run() {
        activity.keyboardHeightProvider.get()?.start()
    }
}
