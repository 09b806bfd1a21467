package app.backup

import android.view.View

/** DoubleClickDetector reports to it; on the keyboards a single click is shift and a double click is caps lock. */
interface DoubleClickListener {
    fun onShiftClick(view: View)
    fun onCapsClick(view: View)
    fun onSingleClick(view: View) = onShiftClick(view)
    fun onDoubleClick(view: View) = onCapsClick(view)
}
