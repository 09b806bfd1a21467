/*
 * Gives the keyboard layout code readable names for R.id values: the five key rows by position,
 * plus the key container, the search view and the callout views. Several of these ids appear under
 * other names in res.ViewIds; for example logoIcon and openAppKey are both openAppImageView.
 */
package ids

import com.dralanor.lazyboard.R

/** Views of layouts keyboard_view and popup_layout, by the names app/keyboard/ui/KeyboardLayout.kt and ToolbarIcons.kt use. */
object ViewIds {
    /**
     * firstRow to fifthRow map to row0 to row4, so row n is named by position n+1.
     */
    val firstRow = R.id.row0_linear_layout
    val secondRow = R.id.row1_linear_layout
    val thirdRow = R.id.row2_linear_layout
    val fourthRow = R.id.row3_linear_layout
    val fifthRow = R.id.row4_linear_layout
    val keysContainer = R.id.alphanumeric_keyboard_layout
    val placeholderInput = R.id.placeholderEditText
    val searchView = R.id.searchView
    val calloutBackground = R.id.calloutBackground
    val calloutText = R.id.calloutText
    val undoIcon = R.id.undoPhraseImageView
    val redoIcon = R.id.redoPhraseImageView
    val logoIcon = R.id.openAppImageView
    val abcButton = R.id.alphanumeric_keyboardButton
    val hideKeyboardIcon = R.id.switchKeyboardImageView
}
