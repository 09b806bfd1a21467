/*
 * Maps R ids to names for the preview's key area. row0 to row4 become firstRow to bottomRow, one
 * layout row for each of the at most five rows a KeyRowProvider page has, plus the container, the
 * two input fields and the callout views.
 */
package app.ids

import com.dralanor.lazyboard.R

/** Views of activity_preview and popup_layout under the names the preview's key rows use. */
object ViewIds {
    const val firstRow = R.id.row0_linear_layout
    const val secondRow = R.id.row1_linear_layout
    const val thirdRow = R.id.row2_linear_layout
    const val fourthRow = R.id.row3_linear_layout
    const val bottomRow = R.id.row4_linear_layout
    const val keysContainer = R.id.alphanumeric_keyboard_layout
    const val messageInput = R.id.previewEditText
    const val placeholderInput = R.id.placeholderEditText
    const val searchView = R.id.searchView
    const val calloutBackground = R.id.calloutBackground
    const val calloutText = R.id.calloutText
}
