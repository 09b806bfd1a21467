/*
 * Runs the LazyBoard keyboard: onCreateInputView inflates keyboard_view and a callout popup, sets
 * up the search list and hands the service to the app.keyboard.ui bind functions. onStartInputView
 * then runs each time the keyboard shows: it applies the theme and heights, drops back to the root
 * folder and reloads the phrases for search. Folder navigation is held in two paired stacks:
 * opening a subfolder pushes onto both, goBack pops both, and showFolder rebuilds the tab strip
 * and pager for whichever folder is on top. onCreateInputView must run before onStartInputView,
 * because itemAdapter is lateinit and is only assigned there.
 */
package com.dralanor.lazyboard.Keyboard

import android.content.ClipDescription
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.backup.DoubleClickListener
import app.backup.KeyboardItemsLoader
import app.backup.KeyboardSettings
import app.keyboard.ui.*
import app.keylist.KeyboardAdapter
import app.keylist.KeyboardPagerAdapter
import app.keylist.SearchResultAdapter
import app.model.Folder
import app.model.PhraseItem
import app.model.SavedItem
import app.model.Workspace
import com.dralanor.lazyboard.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The LazyBoard input method. It holds the keyboard's state; app/keyboard/ui drives layout
 * keyboard_view through it.
 */
class MyInputMethodService : InputMethodService(), KeyboardListener, SearchView.OnQueryTextListener,
    DoubleClickListener {

    /** Where typed keys go. */
    enum class InputMode { NONE, ALPHANUMERIC, SEARCH, PLACEHOLDER }

    /** The key sound to play. */
    enum class KeyType { STANDARD_KEY, SPACE_KEY, RETURN_KEY, DELETE_KEY }

    /**
     * Null until onCreateInputView, so keyboardView, calloutView and calloutWindow return null
     * before that.
     */
    private var inputView: View? = null
    private var callout: View? = null
    private var popup: PopupWindow? = null
    private var mode = InputMode.NONE
    var layout = KeyboardLayout.lb
    private var keysPage = KeyboardMode.alphabetic
    private var shift = ShiftState.noneShift

    /** Every phrase, for search. */
    val folders = ArrayList<Folder>()
    /**
     * Assigned only in onCreateInputView; any use before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var itemAdapter: SearchResultAdapter
    /**
     * Replaced by a new adapter on every showFolder call, so code that holds an older one points
     * at a pager that is gone.
     */
    lateinit var pagerAdapter: KeyboardPagerAdapter
    /**
     * The tabs of the folder now shown. The same list object goes to every new
     * KeyboardPagerAdapter, so changes made through getKeyboardItems reach the next pager built.
     */
    private val keyboardItems = ArrayList<Workspace>()
    private var savedItems = ArrayList<SavedItem>()
    /**
     * Set from outside through setKeyboardAdapter; onPageSelected throws if a page is chosen
     * before it has been set.
     */
    private lateinit var keyboardAdapter: KeyboardAdapter
    /**
     * The page index within the folder now shown. It is reset to 0 on entering a subfolder and
     * restored from selectedIndexStack on leaving one.
     */
    private var selectedPosition = 0
    /**
     * Pushed and popped together with selectedIndexStack, so entry i is the page of the parent
     * folder from which folderStack entry i was opened. For example, a subfolder opened from root
     * page 2 gives folderStack [sub] and selectedIndexStack [2], and goBack returns to page 2.
     */
    private var folderStack = ArrayList<SavedItem>()
    private val selectedIndexStack = ArrayList<Int>()

    /** Undo history: each inserted text, with insertedPhrasesTop as its cursor. */
    val insertedPhrases = ArrayList<String>()
    var insertedPhrasesTop = 0
    private val placeholders = ArrayList<String>()
    private var placeholderIndex = 0
    private var pendingTemplate = ""

    /**
     * Bound to the main looper, so repeatRunnable's deletes run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /** Deletes, then repeats every 100 ms until the delete key is released. */
    val repeatRunnable: Runnable = object : Runnable {
        // Deletes now, then posts itself again, so it keeps deleting every 100 ms until it is
        // removed from handler.
        override fun run() {
            deleteCharacters(this@MyInputMethodService)
            handler.postDelayed(this, 100)
        }
    }

    fun keyboardView() = inputView
    fun calloutView() = callout
    fun calloutWindow() = popup
    val inputMode get() = mode
    fun setInputMode(inputMode: InputMode) { mode = inputMode }
    fun setKeyboardLayout(keyboardLayout: KeyboardLayout) { layout = keyboardLayout }
    fun keyboardMode() = keysPage
    fun setKeyboardMode(keyboardMode: KeyboardMode) { keysPage = keyboardMode }
    fun shiftState() = shift
    fun setShiftState(shiftState: ShiftState) { shift = shiftState }

    /** The shift key's label: ⇧ off, ⬆︎ for one letter, ⇪ caps lock. */
    fun shiftLabel() = when (shift) {
        ShiftState.noneShift -> "\u21e7"
        // U+FE0E asks for the text form of the arrow rather than an emoji glyph, so it draws like
        // the other two labels.
        ShiftState.shift -> "\u2b06\ufe0e"
        ShiftState.caps -> "\u21ea"
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getKeyboardItems(): MutableList<Workspace> = keyboardItems
    fun getSavedItems() = savedItems
    fun setSavedItems(items: ArrayList<SavedItem>) { savedItems = items }
    fun getKeyboardAdapter() = keyboardAdapter
    fun setKeyboardAdapter(adapter: KeyboardAdapter) { keyboardAdapter = adapter }
    fun getSelectedPosition() = selectedPosition
    fun placeholderNames() = placeholders
    fun fieldIndex() = placeholderIndex
    fun setFieldIndex(index: Int) { placeholderIndex = index }
    fun formText() = pendingTemplate
    fun setFormText(text: String) { pendingTemplate = text }
    /**
     * Reads the default preferences on every call; theme and move_back_to_bottom are read through
     * it.
     */
    fun getPreferences(): SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(this)
    /**
     * Converts using the current screen density; for example 10 dp at density 2.0 gives 20f px.
     */
    fun dpToPx(dp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    override fun onCreateInputView(): View {
        // Inflated without a parent; the input method service attaches the returned view itself.
        val view = layoutInflater.inflate(R.layout.keyboard_view, null)
        inputView = view
        callout = layoutInflater.inflate(R.layout.popup_layout, null)
        popup = PopupWindow(callout, WRAP_CONTENT, WRAP_CONTENT)
        // Takes the same folders list that onStartInputView later fills through loadAllPhrases.
        itemAdapter = SearchResultAdapter(folders, listener = this)
        view.findViewById<RecyclerView>(R.id.searchResultRecyclerView).apply {
            adapter = itemAdapter
            layoutManager = LinearLayoutManager(this@MyInputMethodService, LinearLayoutManager.HORIZONTAL, false)
        }
        bindDismissAlphanumericKey(this)
        bindGlobeKey(this)
        bindOpenAppKey(this)
        bindPasteKey(this)
        bindRedoKey(this)
        bindReturnKey(this)
        bindSearchView(this)
        bindSearchKey(this)
        bindSpaceKey(this)
        bindUndoKey(this)
        bindPagerListener(this)
        bindAbcKey(this)
        bindBackKey(this)
        bindDeleteKey(this)
        handleActionsOnAlphanumeric()
        return view
    }

    /** Each time the keyboard shows: settings, the root folder's tabs and pages, the search phrases, the phrases panel. */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        applySettings()
        // If a subfolder was open when the keyboard last closed, the first saved index is the root
        // page that subfolder was opened from, so the keyboard reopens on that root page.
        if (folderStack.isNotEmpty()) selectedPosition = selectedIndexStack.first()
        // Both stacks are cleared together to keep their entries paired.
        folderStack.clear()
        selectedIndexStack.clear()
        inputView?.findViewById<View>(R.id.backImageView)?.visibility = View.GONE
        // A null folder means the root, so every start shows the top-level tabs.
        showFolder(null)
        // Fills folders for search; updateItems then gives the refreshed list to the search
        // results.
        KeyboardItemsLoader(this).Queries().loadAllPhrases(folders)
        itemAdapter.updateItems(folders)
        showAlphanumericKeyboard(this)
        updateToolbarVisibility()
    }

    private fun applySettings() {
        // Returns early before onCreateInputView has run, since there are no views yet to style.
        val view = inputView ?: return
        // A missing theme key defaults to "light". Any other stored value, or a null preferences
        // object, gives the dark colors.
        val light = getPreferences()?.getString("theme", "light") == "light"
        view.setBackgroundColor(ContextCompat.getColor(this, if (light) R.color.lightBGColor else R.color.darkBGColor))
        val textColor = ContextCompat.getColor(this, if (light) R.color.lightTextColor else R.color.darkTextColor)
        view.findViewById<TextView>(R.id.emptyKeyboardTextView).setTextColor(textColor)
        view.findViewById<TextView>(R.id.noMatchedPhrasesTextView).setTextColor(textColor)
        KeyboardSettings(this).SettingsActions().tintButton(view.findViewById<AppCompatButton>(R.id.spaceButton))
        KeyboardSettings(this).SettingsActions().tintButton(view.findViewById<AppCompatButton>(R.id.alphanumeric_keyboardButton))
        // Pager and empty text, the key row, the tab strip: as the preview page sizes them.
        val heights = KeyboardSettings(this).SettingsActions().getKeyboardHeights()
        view.findViewById<View>(R.id.viewPager).layoutParams.height = heights.first.toInt()
        view.findViewById<View>(R.id.emptyKeyboardTextView).layoutParams.height = heights.first.toInt()
        view.findViewById<View>(R.id.keyboardControlsLayout).layoutParams.height = heights.second.toInt()
        view.findViewById<View>(R.id.iconsRecyclerView).layoutParams.height = heights.third.toInt()
        // Asks for a new layout pass so the changed layoutParams heights take effect.
        view.requestLayout()
    }

    /** Loads a folder (null: the root) into the tab strip and the pager, on the selected page. */
    private fun showFolder(folder: SavedItem?) {
        // Runs before the pager adapter below is built, and that adapter is given keyboardItems.
        setupKeyboard(folder)
        // Any folder other than the root is shown as SubFolder.
        val type = if (folder != null) PhraseItem.Kind.SubFolder else PhraseItem.Kind.Folder
        // The flag is true only when the stack is exactly one level deep.
        pagerAdapter = KeyboardPagerAdapter(this, type, keyboardItems, folderStack.size == 1, this)
        val pager = inputView?.findViewById<ViewPager>(R.id.viewPager)
        pager?.adapter = pagerAdapter
        // Jumps without animation to the saved page.
        pager?.setCurrentItem(selectedPosition, false)
        updatePhraseViews(this)
    }

    /** The pager moved: the tab strip follows. */
    fun onPageSelected(position: Int) {
        selectedPosition = position
        // notifyDataSetChanged redraws every tab so that only the new one shows as selected.
        keyboardAdapter.setSelectedPosition(position)
        keyboardAdapter.notifyDataSetChanged()
        inputView?.findViewById<RecyclerView>(R.id.iconsRecyclerView)?.scrollToPosition(position)
    }

    override fun onKeyboardItemClick(keyboardItem: Workspace, position: Int) {
        // Every tap plays the standard key sound before anything else happens.
        KeyboardSettings(this).SettingsActions().playKeySound(KeyType.STANDARD_KEY)
        when (keyboardItem.type) {
            PhraseItem.Kind.Folder, PhraseItem.Kind.MediaFolder -> {
                // A folder tab scrolls the pager with animation and also calls onPageSelected, so
                // the tab strip updates without waiting for the pager.
                inputView?.findViewById<ViewPager>(R.id.viewPager)?.setCurrentItem(position, true)
                onPageSelected(position)
            }
            // The photo's path is the text of its first phrase; first() throws on a tab with no
            // phrases.
            PhraseItem.Kind.PHOTO -> insertPhoto(keyboardItem.phrases.first().text)
            PhraseItem.Kind.SubFolder -> {
                // The back button is shown only when move_back_to_bottom is true; otherwise its
                // visibility is left unchanged.
                if (getPreferences()?.getBoolean("move_back_to_bottom", false) == true) {
                    inputView?.findViewById<View>(R.id.backImageView)?.visibility = View.VISIBLE
                }
                selectedIndexStack.add(selectedPosition)
                // Opens the first subfolder of the tapped item and pushes the current page, so
                // goBack can return to it.
                folderStack.add(keyboardItem.subfolders.first())
                // A newly entered folder starts on its first page.
                selectedPosition = 0
                showFolder(folderStack.last())
            }
            PhraseItem.Kind.RandomPhrase -> insertFolderPhrase(keyboardItem.folder)
            else -> insertItem(keyboardItem)
        }
    }

    /** Commits the photo where the editor takes images; elsewhere inserts it as an img tag. */
    private fun insertPhoto(path: String) {
        val takesImages = EditorInfoCompat.getContentMimeTypes(currentInputEditorInfo)
            .any { ClipDescription.compareMimeTypes("image/jpeg", it) }
        // With an empty path, an editor without image support shows a toast, and one with image
        // support gets nothing.
        if (!takesImages) {
            if (path.isNotEmpty()) {
                insertPhrase("<img src=\"$path\" width=\"400\"></img>")
            } else {
                Toast.makeText(this, getString(R.string.target_desnt_support_photos), Toast.LENGTH_LONG).show()
            }
        } else if (path.isNotEmpty()) {
            // The file is decoded off the main thread. A file that fails to decode stops the work
            // with no message, and a null result from saveBitmap skips the commit.
            CoroutineScope(Dispatchers.IO).launch {
                val bitmap = BitmapFactory.decodeFile(path) ?: return@launch
                // saveBitmap and commitImage run back on the main thread.
                withContext(Dispatchers.Main) { saveBitmap(bitmap)?.let { commitImage(it) } }
            }
        }
    }

    /** A random folder: its phrases in turn when it pastes in order, else one at random. */
    private fun insertFolderPhrase(folder: SavedItem) {
        val phrases = KeyboardSettings(this).SettingsActions().getPhrases(folder.folderId)
        // An empty folder only resets the paste position to 0.
        if (phrases.isEmpty()) {
            folder.lastPastIndex = 0
        } else if (folder.pasteInOrder) {
            // A stored position that is out of range, for example after phrases were removed,
            // restarts at 0. With 3 phrases and lastPastIndex 2, it inserts phrases[2] and stores
            // 0; with lastPastIndex 5, it inserts phrases[0] and stores 1.
            val index = if (folder.lastPastIndex in phrases.indices) folder.lastPastIndex else 0
            folder.lastPastIndex = (index + 1) % phrases.size
            insertPhrase(phrases[index])
        } else {
            insertPhrase(phrases.random())
        }
    }

    /** Up one folder, back on the page it was entered from. */
    fun goBack() {
        // At the root both stacks are empty, so this leaves them empty, sets the page to 0 and
        // shows the root.
        folderStack = ArrayList(folderStack.dropLast(1))
        selectedPosition = selectedIndexStack.removeLastOrNull() ?: 0
        if (folderStack.isEmpty()) inputView?.findViewById<View>(R.id.backImageView)?.visibility = View.GONE
        // lastOrNull gives null once the stack is empty, which showFolder treats as the root.
        showFolder(folderStack.lastOrNull())
    }

    override fun popFolder() = goBack()

    override fun trimFolderStack() {
        // Pops until exactly one subfolder is open, and does nothing at depth 0 or 1. From [a, b,
        // c] it ends on a, at the page from which b was opened.
        while (folderStack.size > 1) goBack()
    }

    override fun onShiftClick(view: View) {
        // Shift turns on only from the off state; pressing it during shift or caps lock turns both
        // off.
        shift = if (shift == ShiftState.noneShift) ShiftState.shift else ShiftState.noneShift
        refreshKeyboard(true)
    }

    override fun onCapsClick(view: View) {
        // Caps lock toggles between caps and off; pressing it while one-letter shift is on turns
        // caps lock on.
        shift = if (shift == ShiftState.caps) ShiftState.noneShift else ShiftState.caps
        refreshKeyboard(true)
    }

    /**
     * Both query callbacks return true and do nothing, so the SearchView treats each event as
     * handled and runs no default action.
     */
    override fun onQueryTextChange(newText: String?) = true

    override fun onQueryTextSubmit(query: String?) = true
}
