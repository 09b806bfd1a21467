package app.keyboard.ui

import app.model.Workspace

/** Hears taps on keyboard tabs, page tiles and search results, and the page's back button. */
interface KeyboardListener {
    fun onKeyboardItemClick(keyboardItem: Workspace, position: Int)
    fun popFolder()
    fun trimFolderStack()
}
