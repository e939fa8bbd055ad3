package qjh.liveauctionx.GroupChat

/**
 * Implementers get the new keyboard height together with the current screen orientation.
 */
interface KeyboardHeightObserver {
    /**
     * @param height        keyboard height.
     * @param orientation   screen orientation.
     */
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
