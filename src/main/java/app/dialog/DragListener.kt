package app.dialog

import androidx.recyclerview.widget.RecyclerView

/** A row's reorder handle was pressed: start dragging it. */
interface DragListener {
    fun onDragStart(viewHolder: RecyclerView.ViewHolder)
}
