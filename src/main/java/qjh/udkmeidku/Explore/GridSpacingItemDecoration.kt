package qjh.udkmeidku.Explore

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing around the cells of a grid with spanCount columns. With includeEdge the outer
 * edges get the spacing too. The first headerNum items get none. The spacing may be negative,
 * which pulls the cells towards each other instead.
 * With useSpanIndex the column and row come from the GridLayoutManager's span lookup, so grids
 * whose items span several columns (a full-width item between single cells) stay aligned.
 * Otherwise every item takes one cell and the column is the position modulo spanCount.
 */
class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean,
    private val headerNum: Int,
    private val useSpanIndex: Boolean = false
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapterPosition = parent.getChildAdapterPosition(view)
        val position = adapterPosition - headerNum
        if (adapterPosition == RecyclerView.NO_POSITION || position < 0) {
            outRect.set(0, 0, 0, 0)
            return
        }

        var column = position % spanCount
        var spanSize = 1
        var isFirstRow = position < spanCount
        val layoutManager = parent.layoutManager
        if (useSpanIndex && layoutManager is GridLayoutManager) {
            val lookup = layoutManager.spanSizeLookup
            column = lookup.getSpanIndex(adapterPosition, spanCount)
            spanSize = lookup.getSpanSize(adapterPosition)
            // Rows are counted from the first item after the headers.
            isFirstRow = lookup.getSpanGroupIndex(adapterPosition, spanCount) ==
                    lookup.getSpanGroupIndex(headerNum, spanCount)
        }
        val lastColumn = column + spanSize - 1

        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (lastColumn + 1) * spacing / spanCount
            if (isFirstRow) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        } else {
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (lastColumn + 1) * spacing / spanCount
            if (!isFirstRow) {
                outRect.top = spacing
            }
        }
    }
}
