package app.keyboard.ui

import android.content.res.Resources
import android.widget.LinearLayout

/**
 * Key widths in px. Each key is followed by a 10 px gap, so a standard key is an eleventh of the
 * screen less 11 px; punctuation is 50 px and space is wider by 120 px.
 */
object KeyMetrics {
    fun defaultWidth() = (Resources.getSystem().displayMetrics.widthPixels - 11 * 11) / 11
    fun keyHeight() = LinearLayout.LayoutParams.MATCH_PARENT

    fun isSpaceKey(label: String) = label == "space"
    fun isWideKey(label: String) = label == "?123" || label == "ABC" || label == "=\\<" || label == "⏎"
    fun isMediumKey(label: String) = label == "⇧" || label == "⌫"
    fun isNarrowKey(label: String) = label == "," || label == "." || label == "،"
    fun isActionKey(label: String) = isWideKey(label) || isMediumKey(label)

    fun spaceKeyWidth() = defaultWidth() * 4 + 120
    fun wideKeyWidth() = defaultWidth() * 2
    fun mediumKeyWidth() = defaultWidth() * 3 / 2
    fun narrowKeyWidth() = 50
}
