package app.ids

import com.dralanor.lazyboard.R

/** Views of activity_preview and popup_layout under the names the preview's key rows use. */
object ViewIds {
    val firstRow = R.id.row0_linear_layout
    val secondRow = R.id.row1_linear_layout
    val thirdRow = R.id.row2_linear_layout
    val fourthRow = R.id.row3_linear_layout
    val bottomRow = R.id.row4_linear_layout
    val keysContainer = R.id.alphanumeric_keyboard_layout
    val messageInput = R.id.previewEditText
    val placeholderInput = R.id.placeholderEditText
    val searchView = R.id.searchView
    val calloutBackground = R.id.calloutBackground
    val calloutText = R.id.calloutText
}
