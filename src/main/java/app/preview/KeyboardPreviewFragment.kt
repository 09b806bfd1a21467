/*
 * Runs an in-app preview of the custom keyboard inside a fragment, with a pager of folder pages, a
 * tab strip, a preview text field, placeholder entry and a phrase search list. onCreateView
 * inflates the layout and wires the keys, and onResume reloads theme colours, heights, folder
 * items and search phrases before it builds the pager. Clicks on tabs or items either move between
 * folder pages, push subfolders onto folderStack, or add text to the preview field through
 * insertPhrase. The shared mutable state is keyboardItems, folderStack, currentPage, placeholders
 * with placeholderIndex, and insertedPhrases, and the tab adapter must exist before the pager and
 * tab handlers touch it.
 */
package app.preview

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import app.backup.DatabaseHelper
import app.backup.DoubleClickListener
import app.backup.KeyboardItemsLoader
import app.backup.KeyboardSettings
import app.common.ViewIds
import app.keyboard.ui.KeyboardLayout
import app.keyboard.ui.KeyboardListener
import app.keyboard.ui.KeyboardMode
import app.keyboard.ui.ShiftState
import app.keylist.KeyboardAdapter
import app.keylist.KeyboardPagerAdapter
import app.keylist.SearchResultAdapter
import app.model.Folder
import app.model.PhraseItem
import app.model.SavedItem
import app.model.Workspace

import com.dralanor.lazyboard.Keyboard.MyInputMethodService
import com.dralanor.lazyboard.R
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Date

/**
 * Acts as its own KeyboardListener and DoubleClickListener, so the adapters it creates call back
 * into this fragment's handlers.
 */
class KeyboardPreviewFragment : Fragment(), KeyboardListener, DoubleClickListener {

    /**
     * Index of the pager page last selected. It survives reloads, so loadFolder and
     * setPagerAdapter reopen the same page.
     */
    private var currentPage: Int = 0
    /**
     * Index into placeholders of the value being entered. It is reset to 0 each time a new phrase
     * starts placeholder entry.
     */
    var placeholderIndex = 0
    /**
     * Adapter position of the subfolder item last opened. refreshFolderView scrolls the page list
     * back to it after going up a level.
     */
    private var folderPosition: Int = 0
    /**
     * Popup card and window are built once in onCreateView, sized to wrap their content, and only
     * their getters are public.
     */
    var popupView: CardView? = null
        private set
    var popupWindow: PopupWindow? = null
        private set
    lateinit var searchResultAdapter: SearchResultAdapter
    private lateinit var keyboardItemsAdapter: KeyboardAdapter
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    var rootView: View? = null
        private set
    private var databaseHelper: DatabaseHelper? = null

    /**
     * Items for the current folder level. loadFolder clears and refills this list in place, and
     * the tab and pager adapters are handed this same instance.
     */
    val keyboardItems: MutableList<Workspace> = ArrayList()
    /**
     * Every phrase for search, filled in onResume and shown by searchResultAdapter.
     */
    val searchItems = ArrayList<Folder>()
    /**
     * Text appended by insertPhrase in the order it was inserted, with insertedPhrasesTop marking
     * the newest entry.
     */
    var insertedPhrases = ArrayList<String>()
        private set

    private var preferences: SharedPreferences? = null
    /**
     * Path of opened subfolders, with the deepest one last. An empty stack means the root level is
     * showing.
     */
    private var folderStack = ArrayList<SavedItem>()
    /**
     * Filled by KeyboardItemsLoader along with keyboardItems on every loadFolder call.
     */
    private var folders = ArrayList<SavedItem>()

    /**
     * Handler on the thread that creates the fragment, which is used to repeat deletion.
     */
    val handler = Handler()
    /**
     * Calls deleteChars and reposts itself every 100 ms, so once posted it keeps deleting until
     * something removes it from handler.
     */
    var repeatTask: Runnable = object : Runnable {
        override fun run() {
            deleteChars()
            handler.postDelayed(this, 100)
        }
    }
        private set

    /**
     * Current layout, shift and mode state of the preview keys, starting as a non-shifted
     * alphabetic board.
     */
    var keyboardLayout: KeyboardLayout = KeyboardLayout.lb
    var shiftState: ShiftState = ShiftState.noneShift
    var keyboardMode: KeyboardMode = KeyboardMode.alphabetic
    var inputMode: MyInputMethodService.InputMode = MyInputMethodService.InputMode.NONE

    /**
     * Placeholder tokens found in the phrase being filled, each kept with its double braces, for
     * example "{{name}}".
     */
    var placeholders = ArrayList<String>()
        private set
    /**
     * Phrase text after date and clipboard substitution, with its placeholder tokens still in it,
     * held while values are entered.
     */
    var previewText = ""
    /**
     * Index of the newest entry in insertedPhrases, or 0 before anything is inserted.
     */
    var insertedPhrasesTop = 0


    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The popup is inflated without a parent, which is why InflateParams is suppressed, so its
        // size comes only from WRAP_CONTENT.
        popupView = layoutInflater.inflate(R.layout.popup_layout, null) as CardView
        popupWindow = PopupWindow(
            popupView,
            WRAP_CONTENT,
            WRAP_CONTENT
        )
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        preferences = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        databaseHelper = DatabaseHelper(requireContext(), null)
        val root = inflater.inflate(R.layout.activity_preview, container, false)
        // rootView is the keyboard sub-layout, not the whole inflated view. Keys are looked up
        // under it, while the copy and clear buttons are looked up on root.
        rootView = root.findViewById(R.id.lazyboardKeyboardLayout)
        rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)
            ?.addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    // Keeps the tab strip in step with swipes. It relies on keyboardItemsAdapter,
                    // which is first assigned by loadFolder during onResume.
                    override fun onPageSelected(position: Int) {
                        keyboardItemsAdapter.setSelectedPosition(position)
                        currentPage = position
                        keyboardItemsAdapter.notifyDataSetChanged()
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    override fun onPageScrollStateChanged(state: Int) {}
                })
        // Wires each special key to its handler. These run before onResume, so they only bind
        // views and do not read folder data.
        globeKeyAction()
        spaceKeyAction()
        returnKeyAction()
        deleteKeyAction()
        undoKeyAction()
        redoKeyAction()
        backKeyAction()
        abcKeyAction()
        searchKeyAction()
        pastClipboardAction()

        // Attaches touch handling to the letter keys, passing this fragment as the listener.
        setupAlphanumericTouch(this)

        // Both buttons sit outside rootView, so they are found on the full inflated view.
        root.findViewById<AppCompatImageButton>(ViewIds.copyButton)?.setOnClickListener { onCopyClick(it) }
        root.findViewById<AppCompatImageButton>(ViewIds.clearButton)?.setOnClickListener { onClearClick(it) }
        dismissAlphanumericKeyboardKeyAction()
        return root
    }

    /**
     * Converts density-independent pixels using the display density, for example 8 dp at density
     * 2.0 gives 16 px.
     */
    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        )
    }

    /**
     * Runs each time the page is shown (Main's pager resumes only the current page), so settings
     * changed elsewhere take effect on return. Order matters:
     * loadFolder fills keyboardItems before setPagerAdapter reads them, and both need rootView
     * from onCreateView.
     */
    override fun onResume() {
        super.onResume()
        applyThemeColors()
        applyKeyboardHeights()
        loadFolder(null)
        // Search phrases are loaded into searchItems before setupSearchList builds the adapter
        // over that list.
        KeyboardItemsLoader(requireContext()).Queries().loadAllPhrases(searchItems)
        setupSearchList()
        clearRows(this)
        refreshKeys(this)
        setPagerAdapter(null)
        refreshKeyboardLayout()
    }

    /**
     * Toggles between caps lock and no shift. Plain shift also goes to caps, then the key heights
     * and labels are refreshed.
     */
    override fun onCapsClick(view: View) {
        shiftState = if (shiftState == ShiftState.caps) ShiftState.noneShift else ShiftState.caps
        updateKeyboardHeight(this, true)
    }

    /**
     * A key sound plays on every item click before the item kind decides what happens.
     */
    override fun onKeyboardItemClick(keyboardItem: Workspace, position: Int) {
        KeyboardSettings(requireContext()).SettingsActions()
            .playKeySound(MyInputMethodService.KeyType.STANDARD_KEY)
        // Folder and media folder items are tabs: they only switch the pager to their page and
        // mark the tab selected, and insert no text.
        if (keyboardItem.type == PhraseItem.Kind.Folder || keyboardItem.type == PhraseItem.Kind.MediaFolder) {
            rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)?.setCurrentItem(position, true)
            keyboardItemsAdapter.setSelectedPosition(position)
            keyboardItemsAdapter.notifyDataSetChanged()
        } else {
            when (keyboardItem.type) {
                // A photo item inserts an HTML img tag that points at the stored path and is 400
                // wide. It is skipped when the path is empty.
                PhraseItem.Kind.PHOTO -> {
                    if (keyboardItem.phrases.first().text.isNotEmpty()) {
                        insertPhrase("<img src=\"${keyboardItem.phrases.first().text}\" width=\"400\"></img>")
                    }
                }
                // Opening a subfolder pushes it and reloads items and pager for it. The early
                // return skips any later steps, and the bottom back button is shown only when the
                // "move_back_to_bottom" setting is on.
                PhraseItem.Kind.SubFolder -> {
                    if (KeyboardSettings(requireContext()).SettingsActions()
                            .getBooleanPreference("move_back_to_bottom", false)
                    ) {
                        rootView?.findViewById<AppCompatImageView>(ViewIds.bottomBackButton)?.visibility = View.VISIBLE
                    }
                    folderPosition = position
                    folderStack.add(keyboardItem.subfolders.first())
                    loadFolder(keyboardItem.subfolders.first())
                    setPagerAdapter(keyboardItem.subfolders.first())
                    return
                }
                // The phrases are read from settings on each click. With pasteInOrder, for 3
                // phrases and lastPastIndex 3, the index wraps to 0, phrases[0] is inserted and
                // the index becomes 1.
                PhraseItem.Kind.RandomPhrase -> {
                    val phrases =
                        KeyboardSettings(requireContext()).SettingsActions()
                            .getPhrases(keyboardItem.folder.folderId)
                    if (keyboardItem.folder.pasteInOrder) {
                        // Cycle through the phrases in order, starting over at the end
                        if (keyboardItem.folder.lastPastIndex >= phrases.size) {
                            keyboardItem.folder.lastPastIndex = 0
                        }
                        insertPhrase(phrases[keyboardItem.folder.lastPastIndex])
                        keyboardItem.folder.lastPastIndex++
                    } else {
                        // Without ordered pasting, a phrase is picked at random on every click.
                        insertPhrase(phrases.random())
                    }
                }
                else -> {
                    // Any other kind is treated as a normal phrase, which may be a date pattern or
                    // contain placeholders.
                    insertItemPhrase(keyboardItem)
                }
            }
        }
    }

    /**
     * Cycles through the shift states: caps goes to no shift, no shift goes to shift, and shift
     * goes to no shift, then the keys are refreshed.
     */
    override fun onShiftClick(view: View) {
        shiftState = if (shiftState == ShiftState.caps) ShiftState.noneShift
        else if (shiftState != ShiftState.shift) ShiftState.shift else ShiftState.noneShift
        updateKeyboardHeight(this, true)
    }

    /**
     * Drops the deepest subfolder and rebuilds the view for its parent, or for the root once the
     * stack is empty.
     */
    override fun popFolder() {
        folderStack = ArrayList(folderStack.take(folderStack.size - 1))
        refreshFolderView()
    }

    /**
     * Keeps only the first-opened subfolder, jumping from any depth back to the top subfolder
     * level.
     */
    override fun trimFolderStack() {
        folderStack = ArrayList(folderStack.take(1))
        refreshFolderView()
    }

    /**
     * isNullOrEmpty is reached only through isEmpty here, because folderStack is non-null, so an
     * empty stack hides the bottom back button and reloads the root.
     */
    private fun refreshFolderView() {
        if (folderStack.isNullOrEmpty()) {
            rootView?.findViewById<AppCompatImageView>(ViewIds.bottomBackButton)?.visibility = View.GONE
            loadFolder(null)
            setPagerAdapter(null)
        } else {
            loadFolder(folderStack.last())
            setPagerAdapter(folderStack.last())
        }

        // Scrolls the page's item list to the position of the subfolder item that was opened, so
        // going back lands near where the user left.
        rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)
            ?.findViewById<RecyclerView>(ViewIds.pageItemsList)?.scrollToPosition(folderPosition)
    }

    /**
     * By default the cursor goes to the end of the newly appended phrase, measured from the
     * field's length before appending.
     */
    fun insertPhrase(phrase: String, withoutCursor: Boolean = false) {
        var cursorPosition = requireView().findViewById<AppCompatEditText>(ViewIds.previewEditText).length() + phrase.length
        var phraseWithoutCursor = phrase
        if (phrase.contains("%CURSOR%")) {
            // The phrase is appended, so the cursor offset is the token's index plus the current
            // text length. For example, with "Hi %CURSOR%there" and 5 characters, this gives 3 + 5 = 8.
            cursorPosition = phrase.indexOf("%CURSOR%") + requireView().findViewById<AppCompatEditText>(ViewIds.previewEditText).length()
            phraseWithoutCursor = phrase.replace("%CURSOR%", "")
        }
        // A null preferences object also passes this test, so the trailing space is added unless
        // the setting is explicitly false.
        if (preferences?.getBoolean("add_space_after_inserting_phrase", true) != false) {
            phraseWithoutCursor += " "
        }
        // With withoutCursor the raw phrase is appended as given: any "%CURSOR%" token stays in
        // and no space is added.
        if (withoutCursor) {
            requireView().findViewById<AppCompatEditText>(ViewIds.previewEditText).append(phrase)
        } else {
            requireView().findViewById<AppCompatEditText>(ViewIds.previewEditText).append(phraseWithoutCursor)
        }
        // Only cursor-processed insertions are recorded. insertedPhrasesTop always points at the
        // newest recorded phrase.
        if(!withoutCursor) {
            insertedPhrases.add(phraseWithoutCursor)
            insertedPhrasesTop = insertedPhrases.size - 1
        }
        requireView().findViewById<AppCompatEditText>(ViewIds.previewEditText)
            .setSelection(cursorPosition)
    }

    /**
     * Rebuilds the tab strip for one folder level, with null meaning the root. It creates a new
     * adapter and horizontal layout manager on every call.
     */
    private fun loadFolder(folder: SavedItem?) {
        keyboardItems.clear()

        KeyboardItemsLoader(requireContext())
            .Queries().loadFolders(folder, folders, keyboardItems)

        // Only the root level gets the extra uncategorized folder entry.
        if (folder == null) {
            KeyboardItemsLoader(requireContext())
                .Queries().addUncategorizedFolder(folders, keyboardItems)
        }

        keyboardItemsAdapter =
            KeyboardAdapter(keyboardItems, true, this)
        rootView?.findViewById<RecyclerView>(ViewIds.keyboardTabsList)?.adapter = keyboardItemsAdapter
        rootView?.findViewById<RecyclerView>(ViewIds.keyboardTabsList)
            ?.layoutManager =
            LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )

        // Restores the selection from currentPage so the highlighted tab matches the page
        // setPagerAdapter will reopen.
        keyboardItemsAdapter.setSelectedPosition(currentPage)
        keyboardItemsAdapter.notifyDataSetChanged()
    }

    /**
     * Does nothing when the preview is empty. Otherwise it copies the text as plain text, shows a
     * centred toast and logs an analytics event.
     */
    private fun onCopyClick(view: View) {
        if (!requireView().findViewById<AppCompatEditText>(ViewIds.previewEditText).text.isNullOrEmpty()) {
            (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText(
                    "label",
                    requireView().findViewById<AppCompatEditText>(ViewIds.previewEditText).text.toString()
                )
            )
            Toast.makeText(
                requireContext(),
                getString(R.string.copied_to_clipboard),
                Toast.LENGTH_LONG
            ).apply {
                setGravity(Gravity.CENTER, 0, 0)
                show()
            }
            KeyboardSettings(requireContext()).SettingsActions().logEvent(
                firebaseAnalytics,
                "copy_preview_text_in_preview",
                HashMap()
            )
        }
    }

    /**
     * Clears the preview text and logs an event. insertedPhrases is not touched.
     */
    private fun onClearClick(view: View) {
        requireView().findViewById<AppCompatEditText>(ViewIds.previewEditText).setText("")
        KeyboardSettings(requireContext()).SettingsActions()
            .logEvent(firebaseAnalytics, "clear_preview_text_in_preview", HashMap())
    }

    fun insertItemPhrase(keyboardItem: Workspace) {
        // Items marked "-200" hold a date format pattern instead of a phrase
        if (keyboardItem.phrases.first().color == "-200") {
            // The text is used as the DateFormat pattern. For example, "dd/MM/yyyy" yields today's
            // date in that form.
            insertPhrase(DateFormat.format(keyboardItem.phrases.first().text, Date()).toString())
        } else {
            // Other phrases go through date, clipboard and placeholder processing before anything
            // is inserted.
            beginPlaceholderEntry(keyboardItem.phrases.first().text)
        }
    }

    /**
     * Starts filling a phrase. It clears placeholder state from any earlier phrase so indexes
     * begin at the first token of this one.
     */
    private fun beginPlaceholderEntry(phrase: String) {
        placeholders.clear()
        placeholderIndex = 0

        // Date tokens are replaced first and the clipboard second, so placeholders are collected
        // afterwards, and a "{{x}}" inside clipboard text becomes a placeholder too.
        var textWithReplacements = phrase.replaceDateTokens()
        if (textWithReplacements.contains("%CLIPBOARD%")) {
            // Only the first clip item's text is used.
            val clipboard = KeyboardSettings(requireContext()).clipboard.primaryClip
            // If there is no clip or no text, nothing is substituted.
            val item = clipboard?.getItemAt(0)?.text?.toString() ?: ""
            textWithReplacements = textWithReplacements.replace("%CLIPBOARD%", item)
        }
        collectPlaceholders(textWithReplacements)
        if (placeholders.isNotEmpty()) {
            // Placeholder mode shows the value field with a hint naming the first token, for
            // example "{{name}}", hides search and shows the key rows.
            previewText = textWithReplacements
            inputMode = MyInputMethodService.InputMode.PLACEHOLDER
            rootView?.findViewById<AppCompatEditText>(ViewIds.placeholderEditText)?.visibility =
                View.VISIBLE
            rootView?.findViewById<AppCompatEditText>(ViewIds.placeholderEditText)?.requestFocus()
            rootView?.findViewById<AppCompatEditText>(ViewIds.placeholderEditText)?.hint =
                "${getString(R.string.provide_value_for)} ${placeholders[placeholderIndex]}"
            val keyRow = rootView?.findViewById<LinearLayoutCompat>(ViewIds.placeholderKeyRow)
            // The Next or Done key is the second-last child of the placeholder row. With a single
            // placeholder it reads Done at once.
            val nextButton = keyRow?.getChildAt(keyRow.childCount - 2) as? AppCompatButton
            if (placeholderIndex == placeholders.size - 1) {
                nextButton?.text = getString(R.string.done)
            } else nextButton?.text = getString(R.string.next)
            rootView?.findViewById<SearchView>(ViewIds.searchView)?.visibility =
                View.GONE
            rootView?.findViewById<RecyclerView>(ViewIds.searchResultsList)?.visibility =
                View.GONE
            showKeyLayout()
        } else insertPhrase(textWithReplacements)
    }

    /**
     * Replaces each "{DATE: pattern}" with today's date in that pattern. For "{DATE: dd/MM}",
     * splitting on "DATE: " leaves "dd/MM}" and dropping the brace leaves "dd/MM".
     */
    private fun String.replaceDateTokens(): String {
        var displayedString = this
        val dateRegex = Regex("\\{DATE: (.*?)\\}")
        val matches = ArrayList<String>()
        dateRegex.findAll(this).forEach { match ->
            matches.add(match.value)
        }
        matches.forEach {
            // The replacement turns a quoted "at" into "'at'", which DateFormat outputs as literal
            // text instead of reading it as pattern letters.
            val dateString = it.split("DATE: ").last().dropLast(1).replace("\u2018at\u2019", "'at'")
            displayedString = displayedString.replace(
                it,
                DateFormat.format(dateString, Date()).toString()
            )
        }
        return displayedString
    }

    /**
     * Applies three heights from settings: the first goes to the pager and empty-state text, the
     * second to the key rows, and the third to the tab strip. Each is truncated by toInt, for
     * example 250.7 becomes 250.
     */
    private fun applyKeyboardHeights() {
        val heights = KeyboardSettings(requireContext()).SettingsActions().getKeyboardHeights()
        // Layout params are changed in place, so requestLayout is needed for the new height to be
        // measured.
        rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)?.layoutParams?.height =
            heights.first.toInt()
        rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)?.requestLayout()
        rootView?.findViewById<AppCompatTextView>(ViewIds.emptyStateText)?.layoutParams?.height =
            heights.first.toInt()
        rootView?.findViewById<AppCompatTextView>(ViewIds.emptyStateText)?.requestLayout()
        rootView?.findViewById<LinearLayoutCompat>(ViewIds.keyRowsLayout)?.layoutParams?.height =
            heights.second.toInt()
        rootView?.findViewById<LinearLayoutCompat>(ViewIds.keyRowsLayout)?.requestLayout()
        rootView?.findViewById<RecyclerView>(ViewIds.keyboardTabsList)?.layoutParams?.height =
            heights.third.toInt()
        rootView?.findViewById<RecyclerView>(ViewIds.keyboardTabsList)?.requestLayout()
    }

    /**
     * Builds a new horizontal search adapter over searchItems on every resume, with this fragment
     * as its click listener.
     */
    private fun setupSearchList() {
        searchResultAdapter =
            SearchResultAdapter(
                searchItems,
                listener = this
            )
        rootView?.findViewById<RecyclerView>(ViewIds.searchResultsList)?.adapter = searchResultAdapter
        rootView?.findViewById<RecyclerView>(ViewIds.searchResultsList)
            ?.layoutManager =
            LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
    }

    /**
     * Colours the header, keys, icons and background from the "theme" preference. Any value other
     * than "light", including a missing value when the default is overridden, gets the dark
     * palette.
     */
    @SuppressLint("RestrictedApi", "UseCompatLoadingForDrawables")
    private fun applyThemeColors() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The SearchView's inner text field and close button have no public ids, so they are found
        // by their framework resource names. An id of 0 is used when the lookup chain yields null.
        val searchEditText =
            rootView?.findViewById<SearchView?>(ViewIds.searchView)
                ?.findViewById<EditText?>(
                    rootView?.findViewById<SearchView?>(ViewIds.searchView)
                        ?.context?.resources?.getIdentifier(
                            "android:id/search_src_text",
                            null,
                            null
                        ) ?: 0
                )
        val cancelButton =
            rootView?.findViewById<SearchView?>(ViewIds.searchView)
                ?.findViewById<ImageView?>(
                    rootView?.findViewById<SearchView?>(ViewIds.searchView)
                        ?.context?.resources?.getIdentifier(
                            "android:id/search_close_btn",
                            null,
                            null
                        ) ?: 0
                ) as ImageView
        // Both branches set the same views and differ only in which colour resources they use, so
        // a view added to one branch needs the matching line in the other.
        if (sharedPrefs.getString("theme", "light") == "light") {
            searchEditText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            cancelButton.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            rootView?.findViewById<AppCompatTextView>(ViewIds.headerText)?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.headerIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            rootView?.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightBGColor
                )
            )
            // Key backgrounds are tinted with a colour filter in SRC mode, so the filter colour
            // replaces the drawable's own colour.
            rootView?.findViewById<AppCompatButton>(ViewIds.spaceKeyButton)
                ?.background?.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightSecondBGColor
                ), PorterDuff.Mode.SRC
            )
            rootView?.findViewById<AppCompatButton>(ViewIds.spaceKeyButton)?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.deleteKeyIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.globeKeyIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.searchKeyIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            rootView?.findViewById<AppCompatTextView>(ViewIds.emptyStateText)?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.undoKeyIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.redoKeyIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.lightTextColor
                )
            )
            rootView?.findViewById<AppCompatButton>(ViewIds.returnKeyButton)?.background?.colorFilter =
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.lightSecondBGColor
                    ), PorterDuff.Mode.SRC
                )
            rootView?.findViewById<AppCompatButton>(ViewIds.returnKeyButton)
                ?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.lightTextColor
                    )
                )
            rootView?.findViewById<AppCompatImageView>(ViewIds.bottomBackButton)
                ?.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.lightTextColor
                    )
                )
        } else {
            searchEditText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            cancelButton.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            rootView?.findViewById<AppCompatTextView>(ViewIds.headerText)?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.headerIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            rootView?.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkBGColor
                )
            )
            rootView?.findViewById<AppCompatButton>(ViewIds.spaceKeyButton)
                ?.background?.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkSecondBGColor
                ), PorterDuff.Mode.SRC
            )
            rootView?.findViewById<AppCompatButton>(ViewIds.spaceKeyButton)?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.deleteKeyIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.globeKeyIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.searchKeyIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            rootView?.findViewById<AppCompatTextView>(ViewIds.emptyStateText)?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.undoKeyIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            rootView?.findViewById<AppCompatImageView>(ViewIds.redoKeyIcon)?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.darkTextColor
                )
            )
            rootView?.findViewById<AppCompatButton>(ViewIds.returnKeyButton)?.background?.colorFilter =
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.darkSecondBGColor
                    ), PorterDuff.Mode.SRC
                )
            rootView?.findViewById<AppCompatButton>(ViewIds.returnKeyButton)
                ?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.darkTextColor
                    )
                )
            rootView?.findViewById<AppCompatImageView>(ViewIds.bottomBackButton)
                ?.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.darkTextColor
                    )
                )
        }
    }

    /**
     * Builds a new pager adapter over keyboardItems. Its kind is SubFolder when a folder is given
     * and Folder at the root, and it is also passed whether folderStack holds exactly one entry.
     */
    private fun setPagerAdapter(folder: SavedItem?) {
        val pagerAdapter = KeyboardPagerAdapter(
            requireContext(),
            if (folder != null) PhraseItem.Kind.SubFolder else PhraseItem.Kind.Folder,
            keyboardItems,
            folderStack.size == 1, this
        )
        rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)?.adapter =
            pagerAdapter
        // The empty-state check runs after the adapter is set, then the pager returns to
        // currentPage with a smooth scroll.
        updateEmptyState()
        rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)?.setCurrentItem(currentPage, true)
    }

    /**
     * Appends every non-greedy "{{...}}" match in text order. For "Hi {{name}} on {{day}}" this
     * adds "{{name}}" and then "{{day}}", and a repeated token is added once for each time it
     * appears.
     */
    private fun collectPlaceholders(text: String) {
        val placeholderRegex = Regex("\\{\\{(.*?)\\}\\}")
        placeholderRegex.findAll(text).forEach { match ->
            placeholders.add(match.value)
        }
    }

    /**
     * Returns the label for the shift key, with one glyph for each of the three shift states.
     */
    fun shiftLabel(): String {
        return when (shiftState) {
            ShiftState.noneShift -> "\u21e7"
            ShiftState.shift -> "\u2b06\ufe0e"
            ShiftState.caps -> "\u21ea"
        }
    }
}
