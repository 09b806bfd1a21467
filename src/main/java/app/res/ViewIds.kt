/*
 * Names the R ids used by the preview toolbar and the keys list page. The values are plain ids
 * shared with the other ViewIds objects; for example, row4_linear_layout is keyLayoutGroup here,
 * bottomRow in app.ids and placeholderKeyRow in app.common.
 */
package app.res

import com.dralanor.lazyboard.R

/** Views under the names KeyboardActions (the preview page's toolbar) and the keys list page (app_bar_keys_list) use. */
object ViewIds {
    const val abcKey = R.id.alphanumeric_keyboardButton
    const val backKey = R.id.backImageView
    const val deleteKey = R.id.deleteCharImageView
    const val dismissKey = R.id.dismiss_alpha_keyboard_imageView
    const val emptyStateText = R.id.emptyKeyboardTextView
    const val globeKey = R.id.switchKeyboardImageView
    const val inputField = R.id.previewEditText
    const val keyLayoutGroup = R.id.row4_linear_layout
    const val keyboardContainer = R.id.alphanumeric_keyboard_layout
    const val keyboardPager = R.id.viewPager
    const val noResultsText = R.id.noMatchedPhrasesTextView
    const val pasteKey = R.id.pastClipboardImageView
    const val phraseFooter = R.id.folders_icons_layout
    const val phraseRow = R.id.keyboardControlsLayout
    const val placeholderField = R.id.placeholderEditText
    const val redoKey = R.id.redoPhraseImageView
    /**
     * A different view from app.common's returnKeyButton, which points to
     * alphanumeric_keyboardButton, the id named abcKey here.
     */
    const val returnKey = R.id.returnKeyImageView
    const val searchKey = R.id.searchImageView
    const val searchView = R.id.searchView
    const val spaceKey = R.id.spaceButton
    const val suggestionList = R.id.searchResultRecyclerView
    const val undoKey = R.id.undoPhraseImageView
    const val fab = R.id.fab
    const val trashFAB = R.id.trashFAB
    /**
     * Not the progress bar app.common names progressBar, which is progressBar5.
     */
    const val progressBar = R.id.progressBar
}
