package app.backup

import android.view.View

/** What DoubleClickDetector tells apart: one tap or two within its delay. */
interface DoubleClickListener {
    fun onDoubleClick(view: View)
    fun onSingleClick(view: View)
}
