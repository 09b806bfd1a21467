package app.common

import com.dralanor.lazyboard.R

/** Views of activity_preview (and the keyboard_view it includes) under the names the preview page uses. */
object ViewIds {
    val bottomBackButton = R.id.backImageView
    val clearButton = R.id.clearPreviewTextButton
    val copyButton = R.id.copyPreviewTextButton
    val deleteKeyIcon = R.id.deleteCharImageView
    val emptyStateText = R.id.emptyKeyboardTextView
    val globeKeyIcon = R.id.switchKeyboardImageView
    val headerIcon = R.id.headerIcon
    val headerText = R.id.headerText
    val keyRowsLayout = R.id.keyboardControlsLayout
    val keyboardPager = R.id.viewPager
    val keyboardTabsList = R.id.iconsRecyclerView
    val pageItemsList = R.id.pageItemsList
    val placeholderEditText = R.id.placeholderEditText
    val placeholderKeyRow = R.id.row4_linear_layout
    val previewEditText = R.id.previewEditText
    val redoKeyIcon = R.id.redoPhraseImageView
    val returnKeyButton = R.id.alphanumeric_keyboardButton
    val searchKeyIcon = R.id.searchImageView
    val searchResultsList = R.id.searchResultRecyclerView
    val searchView = R.id.searchView
    val spaceKeyButton = R.id.spaceButton
    val undoKeyIcon = R.id.undoPhraseImageView
}
