/*
 * Lets the user reorder rows by vertical drag only, with no swipe. ItemTouchHelper asks this
 * callback for the movement flags and reports each move step, which is passed on to the adapter's
 * moveItem with the two current adapter positions. The adapter shows the dragged row's handle when
 * a drag starts and hides it when the row is released. Long press never starts a drag, so only an
 * explicit startDrag on the helper can begin one.
 */
package app.backup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.keylist.KeyListAdapter

/** Drag (up and down) to reorder the rows of an ItemTouchAdapter; no swipe. */
class DragCallback(private val adapter: ItemTouchAdapter) : ItemTouchHelper.Callback() {

    interface ItemTouchAdapter {
        fun hideHandle(holder: KeyListAdapter.KeyViewHolder?)
        fun showHandle(holder: KeyListAdapter.KeyViewHolder?)
        fun moveItem(from: Int, to: Int)
    }

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning true tells ItemTouchHelper the swap happened, so the adapter must move its
        // data at once to keep the positions in step.
        adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // The `as?` cast gives null for any other holder type, and the handle methods accept a
        // null holder.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) adapter.showHandle(viewHolder as? KeyListAdapter.KeyViewHolder)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter.hideHandle(viewHolder as? KeyListAdapter.KeyViewHolder)
    }
}
