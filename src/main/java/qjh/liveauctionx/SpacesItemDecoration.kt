package qjh.liveauctionx

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts space pixels around every item of a list or grid. Items of the first row also get it on
 * top, so every gap, the outer ones included, is the same size.
 */
class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = if (position == RecyclerView.NO_POSITION) 0 else position % spanCount
        // Neighbouring items share the space between them, half each.
        outRect.left = if (column == 0) space else space / 2
        outRect.right = if (column == spanCount - 1) space else space / 2
        outRect.bottom = space
        outRect.top = if (position != RecyclerView.NO_POSITION && position < spanCount) space else 0
    }
}
