/*
 * Rebuilds the keyboard's item list and binds it to the horizontal RecyclerView. The service's
 * shared saved-item and keyboard-item lists are cleared and refilled by the loader. A fresh
 * adapter is then installed, and the stored selection is restored.
 */
package app.keyboard.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.backup.KeyboardItemsLoader
import app.keylist.KeyboardAdapter
import app.model.SavedItem
import app.view.ViewIds
import com.dralanor.lazyboard.Keyboard.MyInputMethodService

fun MyInputMethodService.setupKeyboard(savedItem: SavedItem?) {
    setSavedItems(ArrayList())
    getKeyboardItems().clear()
    KeyboardItemsLoader(this).Queries().loadFolders(savedItem, getSavedItems(), getKeyboardItems())
    // The uncategorized folder is appended only when no saved item is given.
    if (savedItem == null) {
        KeyboardItemsLoader(this).Queries().addUncategorizedFolder(getSavedItems(), getKeyboardItems())
    }
    setKeyboardAdapter(KeyboardAdapter(getKeyboardItems(), true, this))
    keyboardView()?.findViewById<RecyclerView>(ViewIds.keyboardItemsList)?.adapter = getKeyboardAdapter()
    keyboardView()?.findViewById<RecyclerView>(ViewIds.keyboardItemsList)?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    // The selection is applied before notifyDataSetChanged so that the redraw shows it.
    getKeyboardAdapter().setSelectedPosition(getSelectedPosition())
    getKeyboardAdapter().notifyDataSetChanged()
}
