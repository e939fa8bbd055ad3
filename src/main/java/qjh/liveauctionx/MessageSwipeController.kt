package qjh.liveauctionx

import android.content.Context
import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import qjh.liveauctionx.Utility.Utility
import kotlin.math.min

/**
 * Swipe-to-reply for the chat lists. A row can be pulled to the right, and follows the finger for
 * at most 100dp. When ItemTouchHelper counts the pull as a swipe, showReplyUI gets the row's
 * position and the row goes back to its place instead of leaving the list.
 */
class MessageSwipeController(
    private val context: Context,
    private val actions: SwipeControllerActions
) : ItemTouchHelper.Callback() {

    /**
     * Rows whose swipe has completed. ItemTouchHelper keeps such a row's final offset until the
     * view is detached, so these rows are drawn in place until it lets them go (clearView) or they
     * are picked up again.
     */
    private val swipedHolders = HashSet<RecyclerView.ViewHolder>()

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(0, ItemTouchHelper.RIGHT)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        swipedHolders.add(viewHolder)
        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(viewHolder.itemView)

        val position = viewHolder.adapterPosition
        if (position != RecyclerView.NO_POSITION) {
            actions.showReplyUI(position)
        }
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        viewHolder?.let { swipedHolders.remove(it) }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        swipedHolders.remove(viewHolder)
        super.clearView(recyclerView, viewHolder)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val shift = if (swipedHolders.contains(viewHolder)) {
            0f
        } else {
            min(dX, Utility.dpToPixel(100f, context).toFloat())
        }
        super.onChildDraw(c, recyclerView, viewHolder, shift, dY, actionState, isCurrentlyActive)
    }
}
