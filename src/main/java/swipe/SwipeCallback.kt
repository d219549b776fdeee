/*
 * Configures ItemTouchHelper for a stripe list. Swipe directions come from the two flags, drag
 * directions are 0, and onMove refuses every move. A completed swipe hands the row's holder to the
 * adapter's removeItem. While a row moves, the drawable is painted over the row's laid-out bounds
 * before the default drawing shifts the row, so it shows in the gap the row leaves.
 */
package swipe

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import adapters.StripeContentAdapter
import com.qa.application.R

/**
 * Swipe (and drag) for a stripe's list: a row swiped away leaves the adapter, which reports it.
 * A swiped row shows a red background behind it.
 */
class SwipeCallback(
    private val adapter: StripeContentAdapter,
    private val dragEnabled: Boolean,
    swipeRight: Boolean,
    swipeLeft: Boolean,
    context: Context
) : ItemTouchHelper.SimpleCallback(
    0,
    (if (swipeRight) ItemTouchHelper.RIGHT else 0) or (if (swipeLeft) ItemTouchHelper.LEFT else 0)
) {
    private val background = ColorDrawable(ContextCompat.getColor(context, R.color.swipeRemoveBackground))

    override fun isLongPressDragEnabled() = dragEnabled

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    /**
     * The cast expects every holder in this list to be a StripeContentAdapter.ViewHolder.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.removeItem(viewHolder as StripeContentAdapter.ViewHolder)
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        val row = viewHolder.itemView
        background.setBounds(row.left, row.top, row.right, row.bottom)
        background.draw(c)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
