/*
 * Turns clicks on a view into single-click or double-click callbacks by counting clicks and
 * deciding once a delay has passed, using a Handler on the looper of the thread that created the
 * detector.
 */
package app.backup

import android.os.Handler
import android.view.View

class DoubleClickDetector
    (private val doubleClickListener: DoubleClickListener, delayMillis: Long) :
    View.OnClickListener {
    private var delayMillis: Long
    private val handler = Handler()
    private var clickCount = 0
    private var clickInProgress = false

    init {
        this.delayMillis = delayMillis
    }

    override fun onClick(view: View) {
        if (!clickInProgress) {
            clickInProgress = true
            // Each click posts its own delayed check. Two clicks 100 ms apart with a 300 ms delay:
            // the first check sees 2 and reports a double click, and the second sees 0 and reports
            // nothing.
            clickCount++
            // After the delay, decide between a single and a double click from the counted clicks
            handler.postDelayed({ if (clickCount >= 2) doubleClickListener.onDoubleClick(view) else {
                if (clickCount == 1) doubleClickListener.onSingleClick(view)
            }
                clickCount = 0 }, delayMillis)
            clickInProgress = false
        }
    }
}
