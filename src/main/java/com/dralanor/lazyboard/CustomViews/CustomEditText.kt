/*
 * Lets one listener learn when the back key closes the keyboard, by catching the key before the
 * input method acts on it.
 */
package com.dralanor.lazyboard.CustomViews

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText
import app.listeners.TryOutListener

/** An EditText that tells its listener when the back key hides the keyboard. */
class CustomEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    /**
     * Null until setListener runs; with no listener the back key is only passed on.
     */
    private var listener: TryOutListener? = null

    fun setListener(listener: TryOutListener) {
        this.listener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only the key's release counts, so one back press notifies once; the event still goes to
        // super either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) listener?.onKeyboardHidden()
        return super.onKeyPreIme(keyCode, event)
    }
}
