/*
 * Gives readable names to the keyboard_view ids that the key-binding code looks up.
 */
package res

import com.dralanor.lazyboard.R

/** Views of layout keyboard_view, by the names app/keyboard/ui/KeyboardBindings.kt uses. */
object ViewIds {
    val abcKey = R.id.alphanumeric_keyboardButton
    val alphanumericLayout = R.id.alphanumeric_keyboard_layout
    /**
     * MyInputMethodService shows or hides this view as folders are entered and left.
     */
    val backKey = R.id.backImageView
    val bottomKeyRow = R.id.row4_linear_layout
    val deleteKey = R.id.deleteCharImageView
    val dismissAlphanumericKey = R.id.dismiss_alpha_keyboard_imageView
    val emptyPhrasesText = R.id.emptyKeyboardTextView
    /**
     * The same view that ids.ViewIds calls hideKeyboardIcon.
     */
    val globeKey = R.id.switchKeyboardImageView
    val noResultsText = R.id.noMatchedPhrasesTextView
    val openAppKey = R.id.openAppImageView
    val pasteKey = R.id.pastClipboardImageView
    /**
     * MyInputMethodService.applySettings sets this row's height from the second of the keyboard
     * heights, and the pager's height from the first.
     */
    val phrasesKeyRow = R.id.keyboardControlsLayout
    val phrasesPager = R.id.viewPager
    /**
     * A different view from iconsRecyclerView, whose height applySettings sets from the third
     * height.
     */
    val phrasesToolbar = R.id.folders_icons_layout
    val placeholderInput = R.id.placeholderEditText
    val redoKey = R.id.redoPhraseImageView
    val returnKey = R.id.returnKeyImageView
    val searchKey = R.id.searchImageView
    val searchResultsList = R.id.searchResultRecyclerView
    val searchView = R.id.searchView
    val spaceKey = R.id.spaceButton
    val undoKey = R.id.undoPhraseImageView
}
