/*
 * Gives the preview and intro code readable constant names for layout ids. Each entry is only the
 * R.id value, so renaming a constant changes no layout, while removing an id from the layouts
 * stops compilation. The same ids also appear under other names in app.ids, app.res and app.view;
 * for example, previewEditText is messageInput in app.ids and inputField in app.res.
 */
package app.common

import com.dralanor.lazyboard.R

/** Views of activity_preview (and the keyboard_view it includes) and of settings_activity under the names app.preview and app.intro use. */
object ViewIds {
    const val bottomBackButton = R.id.backImageView
    const val clearButton = R.id.clearPreviewTextButton
    const val copyButton = R.id.copyPreviewTextButton
    const val deleteKeyIcon = R.id.deleteCharImageView
    const val emptyStateText = R.id.emptyKeyboardTextView
    const val globeKeyIcon = R.id.switchKeyboardImageView
    const val headerIcon = R.id.headerIcon
    const val headerText = R.id.headerText
    const val keyRowsLayout = R.id.keyboardControlsLayout
    const val keyboardPager = R.id.viewPager
    const val keyboardTabsList = R.id.iconsRecyclerView
    const val pageItemsList = R.id.pageItemsList
    const val placeholderEditText = R.id.placeholderEditText
    const val progressBar = R.id.progressBar5
    /**
     * The same id is bottomRow in app.ids and placeholderBar in app.view.
     */
    const val placeholderKeyRow = R.id.row4_linear_layout
    const val previewEditText = R.id.previewEditText
    const val redoKeyIcon = R.id.redoPhraseImageView
    /**
     * app.res names this same id abcKey.
     */
    const val returnKeyButton = R.id.alphanumeric_keyboardButton
    const val searchKeyIcon = R.id.searchImageView
    const val searchResultsList = R.id.searchResultRecyclerView
    const val searchView = R.id.searchView
    const val spaceKeyButton = R.id.spaceButton
    const val undoKeyIcon = R.id.undoPhraseImageView
}
