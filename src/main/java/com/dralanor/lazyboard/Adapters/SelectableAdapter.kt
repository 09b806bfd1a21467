/*
 * Keeps a set of selected positions for a RecyclerView adapter, and each change notifies only the
 * rows it touches so they rebind and can query isSelected.
 */
package com.dralanor.lazyboard.Adapters

import android.util.SparseBooleanArray

import androidx.recyclerview.widget.RecyclerView

abstract class SelectableAdapter<VH : RecyclerView.ViewHolder>: RecyclerView.Adapter<VH>() {
    companion object {
        private val TAG = SelectableAdapter::class.java.simpleName
    }

    private val selectedItems: SparseBooleanArray = SparseBooleanArray()

    fun isSelected(position: Int): Boolean {
        return getSelectedItems().contains(position)
    }

    fun toggleSelection(position: Int) {
        if (selectedItems[position, false]) {
            selectedItems.delete(position)
        } else {
            selectedItems.put(position, true)
        }

        notifyItemChanged(position)
    }

    fun clearSelection() {
        // The positions are copied before clear(), because reading them afterwards would give an
        // empty list and no row would be redrawn.
        val selection = getSelectedItems()

        selectedItems.clear()

        for (i in selection){
            notifyItemChanged(i)
        }
    }

    val selectedItemCount: Int
        get() = selectedItems.size()

    /**
     * The keys come back in SparseBooleanArray's ascending key order.
     */
    fun getSelectedItems(): List<Int> {
        val items = ArrayList<Int>(selectedItems.size())
        for (i in 0 until selectedItems.size()) {
            items.add(selectedItems.keyAt(i))
        }
        return items
    }
}
