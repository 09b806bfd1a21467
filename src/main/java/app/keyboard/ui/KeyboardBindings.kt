/*
 * Wires click and touch handlers onto the input method's keyboard view and switches which panels
 * are visible: the letter keys, the phrase pager, and the search list. Each bind function looks
 * views up by id through keyboardService.keyboardView() and attaches a private handler. Most
 * handlers first play a key sound and a haptic through a fresh KeyboardSettings, then act on the
 * current input connection or on service state. That state lives on the service: inputMode,
 * layout, folders, itemAdapter, and the insertedPhrases list with its insertedPhrasesTop cursor,
 * which space, return, undo and redo all read and move. Layout changes go through toggleLayoutMode
 * and refreshLayout, and deleteCharacters routes a deletion by inputMode to the search query, the
 * placeholder field or the editor.
 */
package app.keyboard.ui

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.SearchView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dralanor.lazyboard.Keyboard.MyInputMethodService
import com.dralanor.lazyboard.Keyboard.MyInputMethodService.KeyType
import app.model.Folder
import app.model.PhraseItem
import app.model.Workspace
import res.ViewIds
import app.backup.KeyboardSettings
import java.util.Locale

/**
 * Handles the view bindings and modes for the keyboard.
 * Each function handles a specific group of related functionality.
 */

// KEYBOARD MODE BINDINGS

/*
 * Closes search and placeholder input and resets the keyboard to its default layout
 */
fun showAlphanumericKeyboard(keyboardService: MyInputMethodService) {
    // Every lookup calls keyboardView() again, and the safe calls make each step do nothing when
    // the view or the id is absent.
    keyboardService.keyboardView()?.findViewById<SearchView>(ViewIds.searchView)?.visibility = View.GONE
    keyboardService.keyboardView()?.findViewById<RecyclerView>(ViewIds.searchResultsList)?.visibility = View.GONE
    keyboardService.keyboardView()?.findViewById<AppCompatTextView>(ViewIds.noResultsText)?.visibility = View.GONE
    keyboardService.keyboardView()?.findViewById<SearchView>(ViewIds.searchView)?.setQuery("", true)
    keyboardService.keyboardView()?.findViewById<AppCompatEditText>(ViewIds.placeholderInput)?.visibility = View.GONE
    // The mode is set before the layout and the refresh, so whatever they run already sees
    // ALPHANUMERIC.
    keyboardService.setInputMode(MyInputMethodService.InputMode.ALPHANUMERIC)
    // Because the layout is set to lb here, the refreshLayout call at the end takes the
    // showPhraseLayout branch.
    keyboardService.setKeyboardLayout(KeyboardLayout.lb)
    keyboardService.setKeyboardMode(KeyboardMode.alphabetic)
    // The key panel gets back the height ABC took from it, and its rows the letters.
    keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.alphanumericLayout)?.layoutParams?.height = keyboardService.dpToPx(380f).toInt()
    keyboardService.refreshKeyboard(true)
    // The bottom row's second-to-last child is taken as the enter button. With five children that
    // is index 3, and with fewer than two children getChildAt gets a negative index and yields
    // null, so the icon step is skipped.
    val linearLayout = keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.bottomKeyRow)
    if (linearLayout?.getChildAt(linearLayout.childCount-2) != null) {
        // The as? cast gives null when that child is not an AppCompatButton, and the null is
        // passed on to setEnterKeyIcon.
        val button = linearLayout.getChildAt(linearLayout.childCount-2) as? AppCompatButton
        // The icon comes from currentInputEditorInfo, so it follows the field currently being
        // edited.
        KeyboardSettings(keyboardService).SettingsActions().setEnterKeyIcon(keyboardService.currentInputEditorInfo, button)
    }
    refreshLayout(keyboardService)
}

/*
 * Binds the key that dismisses the alphanumeric keyboard
 */
fun bindDismissAlphanumericKey(keyboardService: MyInputMethodService) {
    // The handler ignores the clicked view and runs the same reset as showAlphanumericKeyboard.
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.dismissAlphanumericKey)?.setOnClickListener { view -> onDismissAlphanumericKey(keyboardService, view) }
}

private fun onDismissAlphanumericKey(keyboardService: MyInputMethodService, view: View) {
    showAlphanumericKeyboard(keyboardService)
}

/*
 * Filters phrases in search mode
 */
fun filterPhrases(keyboardService: MyInputMethodService, query: String) {
    // Matching is a case-insensitive substring test on folder titles in the default locale. Query
    // "or" matches the title "Work", and an empty query matches every folder because contains("")
    // is true.
    val filtered = ArrayList<Folder>()

    for (item in keyboardService.folders) {
        if (item.title.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
            filtered.add(item)
        }
    }

    // When nothing matches, the adapter is emptied too, so Enter finds no result to insert.
    keyboardService.itemAdapter.updateItems(filtered)
    // The list and the no-results text are always set opposite to each other, so exactly one of
    // them shows after a filter.
    if (filtered.isNotEmpty()) {
        keyboardService.keyboardView()?.findViewById<RecyclerView>(ViewIds.searchResultsList)?.visibility = View.VISIBLE
        keyboardService.keyboardView()?.findViewById<AppCompatTextView>(ViewIds.noResultsText)?.visibility = View.GONE
    } else {
        keyboardService.keyboardView()?.findViewById<RecyclerView>(ViewIds.searchResultsList)?.visibility = View.GONE
        keyboardService.keyboardView()?.findViewById<AppCompatTextView>(ViewIds.noResultsText)?.visibility = View.VISIBLE
    }
}

// SPECIAL KEY BINDINGS

/*
 * Binds the globe key for switching between input methods (🌐 Globe Key)
 */
fun bindGlobeKey(keyboardService: MyInputMethodService) {
    // Tap switches back to the previous input method
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.globeKey)
        ?.setOnClickListener { view -> onGlobeClick(keyboardService, view) }

    // Long press shows the input method picker
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.globeKey)
        ?.setOnLongClickListener { view -> onGlobeLongClick(keyboardService, view) }
}

/**
 * The switch needs the input method window's token, which is read from the dialog window's
 * attributes and passed as null when that window or its attributes are missing.
 */
private fun onGlobeClick(keyboardService: MyInputMethodService, view: View) {
    KeyboardSettings(keyboardService).SettingsActions().playKeySound(KeyType.STANDARD_KEY)
    KeyboardSettings(keyboardService).SettingsActions().performHaptic(keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.globeKey))
    val inputMethodManager = keyboardService.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.switchToLastInputMethod(keyboardService.window.window?.attributes?.token)
}

/**
 * Returning true consumes the long press, so the tap handler does not also run and switch input
 * methods after the picker opens.
 */
private fun onGlobeLongClick(keyboardService: MyInputMethodService, view: View): Boolean {
    KeyboardSettings(keyboardService).SettingsActions().playKeySound(KeyType.STANDARD_KEY)
    KeyboardSettings(keyboardService).SettingsActions().performHaptic(keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.globeKey))
    val inputMethodManager = keyboardService.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showInputMethodPicker()
    return true
}

/*
 * Updates visibility of phrase views based on content
 */
fun updatePhraseViews(keyboardService: MyInputMethodService) {
    // With no keyboard items, the empty message replaces both the pager and the delete key, since
    // there is nothing to page through.
    if (keyboardService.getKeyboardItems().isEmpty()) {
        keyboardService.keyboardView()?.findViewById<AppCompatTextView>(ViewIds.emptyPhrasesText)?.visibility = View.VISIBLE
        keyboardService.keyboardView()?.findViewById<ViewPager>(ViewIds.phrasesPager)?.visibility = View.GONE
        keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.deleteKey)?.visibility = View.GONE
    } else {
        keyboardService.keyboardView()?.findViewById<AppCompatTextView>(ViewIds.emptyPhrasesText)?.visibility = View.GONE
        keyboardService.keyboardView()?.findViewById<ViewPager>(ViewIds.phrasesPager)?.visibility = View.VISIBLE
        keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.deleteKey)?.visibility = View.VISIBLE
    }
}

/*
 * Hides the alphanumeric keys and shows the phrase pager
 */
fun showPhraseLayout(keyboardService: MyInputMethodService) {
    // The pager is shown first, and then updatePhraseViews runs last and may hide it again, so the
    // empty-content rule always wins.
    keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.alphanumericLayout)?.visibility = View.GONE
    keyboardService.keyboardView()?.findViewById<ViewPager>(ViewIds.phrasesPager)?.visibility = View.VISIBLE
    keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.phrasesToolbar)?.visibility = View.VISIBLE
    keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.phrasesKeyRow)?.visibility = View.VISIBLE
    updatePhraseViews(keyboardService)
}

/*
 * Binds the open app button (🧠 Open App Key)
 */
fun bindOpenAppKey(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.openAppKey)
        ?.setOnClickListener { view -> onOpenAppClick(keyboardService, view) }
}

private fun onOpenAppClick(keyboardService: MyInputMethodService, view: View) {
    KeyboardSettings(keyboardService).SettingsActions().playKeySound(KeyType.STANDARD_KEY)
    KeyboardSettings(keyboardService).SettingsActions().performHaptic(keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.openAppKey))
    // The launch intent is for this app's own package. When it is null, nothing happens.
    val intent = keyboardService.packageManager.getLaunchIntentForPackage(keyboardService.packageName)
    intent?.let {
        // NEW_TASK is added because the activity is started from the service's context rather than
        // from an activity.
        it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        keyboardService.startActivity(it)
    }
}

/*
 * Binds the paste button (📋 Paste Key)
 */
fun bindPasteKey(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.pasteKey)
        ?.setOnClickListener { view -> onPasteClick(keyboardService, view) }
}

private fun onPasteClick(keyboardService: MyInputMethodService, view: View) {
    // Only the first clip item's text is used. Unlike the other keys, no sound or haptic plays
    // here.
    val clipboard = KeyboardSettings(keyboardService).clipboard
    val clip = clipboard.primaryClip
    val item = clip?.getItemAt(0)
    val pasteData = item?.text

    // The elvis return leaves before insertPhrase when there is no clip, no item, or no text in
    // the item.
    keyboardService.insertPhrase(pasteData?.toString() ?: return)
}

/*
 * Binds the redo button (↪️ Redo Key)
 */
fun bindRedoKey(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.redoKey)
        ?.setOnClickListener { view -> onRedoClick(keyboardService, view) }
}

private fun onRedoClick(keyboardService: MyInputMethodService, view: View) {
    KeyboardSettings(keyboardService).SettingsActions().playKeySound(KeyType.STANDARD_KEY)
    KeyboardSettings(keyboardService).SettingsActions().performHaptic(keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.redoKey))

    // insertedPhrases is the typed-history list and insertedPhrasesTop is a cursor on the newest
    // entry still in the editor (-1 when undo has taken them all). Redo replays the entry after
    // the cursor, the one undo took away last, then advances onto it.
    if (keyboardService.insertedPhrasesTop + 1 < keyboardService.insertedPhrases.size) {
        // Example: with history ["a", " ", "b"] and a cursor of 0 after two undos, redo inserts "
        // " from index 1 and the cursor becomes 1.
        val phraseText = keyboardService.insertedPhrases[keyboardService.insertedPhrasesTop + 1]
        keyboardService.insertPhrase(phraseText, true)
        keyboardService.insertedPhrasesTop += 1
    }
}

/*
 * Performs appropriate action when Enter key is pressed
 */
fun performEnterAction(keyboardService: MyInputMethodService) {
    // In search mode, Enter takes the first filtered result, wraps it in a Workspace of kind
    // Phrase, and hands it to insertItem. An empty result list makes Enter do nothing.
    if (keyboardService.inputMode == MyInputMethodService.InputMode.SEARCH) {
        if (keyboardService.itemAdapter.filteredItems.isNotEmpty()) {
            val item = Workspace().apply {
                type = PhraseItem.Kind.Phrase
                phrases.add(keyboardService.itemAdapter.filteredItems.first())
            }
            keyboardService.insertItem(item)
        }
    } else {
        // The mask keeps the action bits plus the no-enter flag. Once that flag is set, the value
        // no longer equals any action constant and falls to the newline branch, so SEND combined
        // with IME_FLAG_NO_ENTER_ACTION types a newline instead of sending.
        val imeOptions = keyboardService.currentInputEditorInfo.imeOptions and (EditorInfo.IME_MASK_ACTION or EditorInfo.IME_FLAG_NO_ENTER_ACTION)
        when (imeOptions) {
            // Actions not listed here, such as NONE, UNSPECIFIED and PREVIOUS, also fall through
            // to the newline branch.
            EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_DONE -> {
                keyboardService.sendDefaultEditorAction(true)
            }
            else -> {
                // In PLACEHOLDER mode this branch does nothing. This newline is not added to
                // insertedPhrases, so undo and redo do not see it.
                if (keyboardService.inputMode == MyInputMethodService.InputMode.ALPHANUMERIC) {
                    keyboardService.currentInputConnection?.commitText("\n", 1)
                    KeyboardSettings(keyboardService).SettingsActions().playKeySound(KeyType.RETURN_KEY, true)
                }
            }
        }
    }
}

/*
 * Binds the return key (↩️ Return Key)
 */
fun bindReturnKey(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.returnKey)
        ?.setOnClickListener { view -> onReturnClick(keyboardService, view) }
}

private fun onReturnClick(keyboardService: MyInputMethodService, view: View) {
    KeyboardSettings(keyboardService).SettingsActions().playKeySound(KeyType.RETURN_KEY)
    KeyboardSettings(keyboardService).SettingsActions().performHaptic(keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.returnKey))

    // This uses the same mask and action list as performEnterAction, but the newline branch has no
    // input-mode check.
    val imeOptions = keyboardService.currentInputEditorInfo.imeOptions and (EditorInfo.IME_MASK_ACTION or EditorInfo.IME_FLAG_NO_ENTER_ACTION)
    when (imeOptions) {
        EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_DONE -> {
            keyboardService.sendDefaultEditorAction(true)
        }
        else -> {
            keyboardService.currentInputConnection?.commitText("\n", 1)
            // The newline becomes a one-character history entry, so one undo removes exactly one
            // character.
            keyboardService.insertedPhrases.add("\n")
            // The entry is appended at the end and the cursor points to it, so redo finds nothing
            // ahead of it afterward.
            keyboardService.insertedPhrasesTop = keyboardService.insertedPhrases.size - 1
        }
    }
}

// SEARCH FUNCTIONALITY BINDINGS

/*
 * Binds the search view listener (🔍 Search View)
 */
fun bindSearchView(keyboardService: MyInputMethodService) {
    // The service itself receives the query text callbacks while the user types into the search
    // view.
    keyboardService.keyboardView()?.findViewById<SearchView>(ViewIds.searchView)
        ?.setOnQueryTextListener(keyboardService)
}

/*
 * Binds the search key (🔍 Search Key)
 */
fun bindSearchKey(keyboardService: MyInputMethodService) {
    // Bind the search close button
    val searchView = keyboardService.keyboardView()?.findViewById<SearchView>(ViewIds.searchView)
    // The close button belongs to the platform's SearchView layout, so its id is found at run time
    // by resource name. The id is 0 when the search view or its resources are unavailable.
    val id: Int = if (searchView != null && searchView.context != null && searchView.context.resources != null)
        searchView.context.resources.getIdentifier("android:id/search_close_btn", null, null)
    else
        0

    (keyboardService.keyboardView()?.findViewById<SearchView>(ViewIds.searchView)?.findViewById<ImageView>(id) as ImageView).setOnClickListener { view ->
        onSearchCloseClick(keyboardService, view)
    }

    // Bind the search button
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.searchKey)?.setOnClickListener { view ->
        onSearchClick(keyboardService, view)
    }
}

private fun onSearchCloseClick(keyboardService: MyInputMethodService, view: View) {
    // Clearing the query brings the list back to every folder, or shows the no-results text when
    // there are no folders at all.
    keyboardService.keyboardView()?.findViewById<SearchView>(ViewIds.searchView)?.setQuery("", true)

    if (keyboardService.folders.isNotEmpty()) {
        keyboardService.keyboardView()?.findViewById<RecyclerView>(ViewIds.searchResultsList)?.visibility = View.VISIBLE
        keyboardService.keyboardView()?.findViewById<AppCompatTextView>(ViewIds.noResultsText)?.visibility = View.GONE
        keyboardService.itemAdapter.updateItems(keyboardService.folders)
    } else {
        keyboardService.keyboardView()?.findViewById<RecyclerView>(ViewIds.searchResultsList)?.visibility = View.GONE
        keyboardService.keyboardView()?.findViewById<AppCompatTextView>(ViewIds.noResultsText)?.visibility = View.VISIBLE
    }
}

private fun onSearchClick(keyboardService: MyInputMethodService, view: View) {
    // The mode is set to SEARCH before anything else, so deleteCharacters and performEnterAction
    // already act on the query.
    keyboardService.setInputMode(MyInputMethodService.InputMode.SEARCH)
    keyboardService.keyboardView()?.findViewById<SearchView>(ViewIds.searchView)?.visibility = View.VISIBLE
    keyboardService.keyboardView()?.findViewById<RecyclerView>(ViewIds.searchResultsList)?.visibility = View.VISIBLE
    keyboardService.keyboardView()?.findViewById<SearchView>(ViewIds.searchView)?.onActionViewExpanded()
    // toggleLayoutMode flips the layout. Coming from lb, it switches to abc and runs
    // showKeyLayout, which shows the letter keys for typing the query.
    toggleLayoutMode(keyboardService)
}

// MISC FUNCTIONALITY BINDINGS

/*
 * Shows the alphanumeric keys and hides the phrase pager
 */
fun showKeyLayout(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.alphanumericLayout)?.visibility = View.VISIBLE
    keyboardService.keyboardView()?.findViewById<ViewPager>(ViewIds.phrasesPager)?.visibility = View.GONE
    keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.phrasesToolbar)?.visibility = View.GONE
    keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.phrasesKeyRow)?.visibility = View.GONE
    // The empty-phrases message is hidden here too, since updatePhraseViews only runs on the
    // phrase side.
    keyboardService.keyboardView()?.findViewById<AppCompatTextView>(ViewIds.emptyPhrasesText)?.visibility = View.GONE
}

/*
 * Binds the space key (🔳 Space Key)
 */
fun bindSpaceKey(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<AppCompatButton>(ViewIds.spaceKey)
        ?.setOnClickListener { view -> onSpaceClick(keyboardService, view) }
}

private fun onSpaceClick(keyboardService: MyInputMethodService, view: View) {
    // Space is recorded as its own one-character history entry, so undo removes it on its own.
    KeyboardSettings(keyboardService).SettingsActions().playKeySound(KeyType.SPACE_KEY)
    KeyboardSettings(keyboardService).SettingsActions().performHaptic(keyboardService.keyboardView()?.findViewById<AppCompatButton>(ViewIds.spaceKey))
    keyboardService.currentInputConnection?.commitText(" ", 1)
    keyboardService.insertedPhrases.add(" ")
    // The cursor jumps to the new last entry, so redo has nothing ahead of it afterward.
    keyboardService.insertedPhrasesTop = keyboardService.insertedPhrases.size - 1
}

/*
 * Binds the undo button (🔙 Undo Key)
 */
fun bindUndoKey(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.undoKey)
        ?.setOnClickListener { view -> onUndoClick(keyboardService, view) }
}

private fun onUndoClick(keyboardService: MyInputMethodService, view: View) {
    KeyboardSettings(keyboardService).SettingsActions().playKeySound(KeyType.DELETE_KEY)
    KeyboardSettings(keyboardService).SettingsActions().performHaptic(keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.undoKey))

    // Both bounds are checked, so a cursor of -1, or one past the end of the list, makes undo do
    // nothing.
    if (keyboardService.insertedPhrasesTop >= 0 && keyboardService.insertedPhrasesTop < keyboardService.insertedPhrases.size) {
        // The deletion length is the length of the entry at the cursor. For the entry "hello",
        // five characters go. In SEARCH or PLACEHOLDER mode, deleteCharacters trims those fields
        // instead of the editor.
        val deleteTextLen = keyboardService.insertedPhrases[keyboardService.insertedPhrasesTop].length
        deleteCharacters(keyboardService, deleteTextLen)
        // The cursor steps back past the removed entry, to -1 after the first, where redo finds it.
        keyboardService.insertedPhrasesTop -= 1
    }
}

/*
 * Binds the pager listener (📄 Pager Listener)
 */
fun bindPagerListener(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<ViewPager>(ViewIds.phrasesPager)?.addOnPageChangeListener(
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Only a page selection does anything. The service is told first, and then the adapter
            // marks the page and redraws.
            override fun onPageSelected(position: Int) {
                keyboardService.onPageSelected(position)
                keyboardService.pagerAdapter.selectPage(position)
                keyboardService.pagerAdapter.refresh()
            }
        }
    )
}

/*
 * Binds the ABC button (🔤 ABC Key)
 */
fun bindAbcKey(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<AppCompatButton>(ViewIds.abcKey)
        ?.setOnClickListener { view -> onAbcClick(keyboardService, view) }
}

private fun onAbcClick(keyboardService: MyInputMethodService, view: View) {
    // Shrink the alphanumeric keys layout by 60dp
    keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.alphanumericLayout)?.layoutParams?.let {
        it.height = keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.alphanumericLayout)?.layoutParams!!.height - keyboardService.dpToPx(60f).toInt()
    }
    // A layout request is needed so that the changed height is applied on the next pass.
    keyboardService.keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.alphanumericLayout)?.requestLayout()
    keyboardService.setInputMode(MyInputMethodService.InputMode.ALPHANUMERIC)
    toggleLayoutMode(keyboardService)
}

/*
 * Toggles between phrase and letter layouts
 */
fun toggleLayoutMode(keyboardService: MyInputMethodService) {
    // Layout lb always pairs with showPhraseLayout and abc with showKeyLayout, matching
    // refreshLayout.
    if (keyboardService.layout == KeyboardLayout.abc) {
        // The layout value and the visible panels always change together here, so they cannot
        // disagree after a toggle.
        keyboardService.setKeyboardLayout(KeyboardLayout.lb)
        showPhraseLayout(keyboardService)
    } else {
        keyboardService.setKeyboardLayout(KeyboardLayout.abc)
        showKeyLayout(keyboardService)
    }
}

/*
 * Refreshes the layout based on current settings
 */
fun refreshLayout(keyboardService: MyInputMethodService) {
    // Unlike toggleLayoutMode, this keeps the layout as it is and only reapplies the panels that
    // match it.
    if (keyboardService.layout == KeyboardLayout.lb) {
        showPhraseLayout(keyboardService)
    } else {
        showKeyLayout(keyboardService)
    }
}

/*
 * Binds the back key
 */
fun bindBackKey(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.backKey)
        ?.setOnClickListener { view -> onBackClick(keyboardService, view) }
}

private fun onBackClick(keyboardService: MyInputMethodService, view: View) {
    keyboardService.goBack()
}

/*
 * Deletes characters from the search query, the placeholder field or the text field
 */
fun deleteCharacters(keyboardService: MyInputMethodService, count: Int = 1) {
    val inputConnection = keyboardService.currentInputConnection
    // The selection is read once, up front, but only the editor branch uses it.
    val selectedText = inputConnection?.getSelectedText(0)
    when {
        keyboardService.inputMode == MyInputMethodService.InputMode.SEARCH -> {
            val query = keyboardService.keyboardView()?.findViewById<SearchView?>(ViewIds.searchView)?.query.toString()
            if (query != "") {
                // Example: query "hello" with count 2 becomes "hel", and count 5 or more becomes
                // empty. The list is then filtered again with the shortened query.
                val newQuery = if (count < query.length) query.dropLast(count) else ""
                keyboardService.keyboardView()?.findViewById<SearchView>(ViewIds.searchView)?.setQuery(newQuery, true)
                filterPhrases(keyboardService, newQuery)
            }
            // An empty query or placeholder still returns here, so the editor behind them is never
            // touched while those modes are active.
            return
        }
        keyboardService.inputMode == MyInputMethodService.InputMode.PLACEHOLDER -> {
            val placeholderText = keyboardService.keyboardView()?.findViewById<AppCompatEditText?>(ViewIds.placeholderInput)?.text.toString()
            if (placeholderText != "") {
                // The placeholder is trimmed the same way as the query but is not filtered
                // afterward.
                val newText = if (count < placeholderText.length) placeholderText.dropLast(count) else ""
                keyboardService.keyboardView()?.findViewById<AppCompatEditText>(ViewIds.placeholderInput)?.setText(newText)
            }
            return
        }
        else -> {
            when {
                // With no selection, up to count characters before the cursor are removed. With a
                // selection, committing empty text replaces only the selection and ignores count,
                // so an undo of "hello" over a selection removes just the selected text.
                TextUtils.isEmpty(selectedText) -> {
                    inputConnection?.deleteSurroundingText(count, 0)
                }
                else -> {
                    inputConnection?.commitText("", 1)
                }
            }
        }
    }
}

/*
 * Handles delete operation
 */
fun performDelete(keyboardService: MyInputMethodService, isAlpha: Boolean = false) {
    // isAlpha is passed through to playKeySound. The delete key's touch handler always uses the
    // default, false.
    KeyboardSettings(keyboardService).SettingsActions().playKeySound(KeyType.DELETE_KEY, isAlpha)
    // The haptic is tied to the delete key's view even when the delete comes from a repeat.
    KeyboardSettings(keyboardService).SettingsActions().performHaptic(keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.deleteKey))
    deleteCharacters(keyboardService)
}

/*
 * Binds the delete key
 */
fun bindDeleteKey(keyboardService: MyInputMethodService) {
    keyboardService.keyboardView()?.findViewById<AppCompatImageView>(ViewIds.deleteKey)
        ?.setOnTouchListener { view, event -> onDeleteTouch(keyboardService, view, event) }
}

private fun onDeleteTouch(keyboardService: MyInputMethodService, view: View, event: android.view.MotionEvent): Boolean {
    when (event.action) {
        android.view.MotionEvent.ACTION_DOWN -> {
            // The first delete runs immediately on press.
            performDelete(keyboardService)
            // The first delete happens immediately on press, and the repeat is scheduled 100 ms
            // later. Releasing the key, or a cancelled touch, removes any pending repeat.
            keyboardService.handler.postDelayed(keyboardService.repeatRunnable, 100)
            // Returning true on press is what keeps the gesture on this view, so the later release
            // or cancel reaches this handler and can stop the repeat.
            return true
        }
        android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
            keyboardService.handler.removeCallbacks(keyboardService.repeatRunnable)
            return true
        }
    }
    // Other actions, such as move, are also consumed, so a drag across the key neither starts nor
    // stops the repeat.
    return true
}
