package app.res

import com.dralanor.lazyboard.R

/** Views under the names KeyboardActions (the preview page's toolbar) uses. */
object ViewIds {
    val abcKey = R.id.alphanumeric_keyboardButton
    val backKey = R.id.backImageView
    val deleteKey = R.id.deleteCharImageView
    val dismissKey = R.id.dismiss_alpha_keyboard_imageView
    val emptyStateText = R.id.emptyKeyboardTextView
    val globeKey = R.id.switchKeyboardImageView
    val inputField = R.id.previewEditText
    val keyLayoutGroup = R.id.row4_linear_layout
    val keyboardContainer = R.id.alphanumeric_keyboard_layout
    val keyboardPager = R.id.viewPager
    val noResultsText = R.id.noMatchedPhrasesTextView
    val pasteKey = R.id.pastClipboardImageView
    val phraseFooter = R.id.folders_icons_layout
    val phraseRow = R.id.keyboardControlsLayout
    val placeholderField = R.id.placeholderEditText
    val redoKey = R.id.redoPhraseImageView
    val returnKey = R.id.returnKeyImageView
    val searchKey = R.id.searchImageView
    val searchView = R.id.searchView
    val spaceKey = R.id.spaceButton
    val suggestionList = R.id.searchResultRecyclerView
    val undoKey = R.id.undoPhraseImageView
}
