/*
 * Shows an in-app preview of the keyboard: a pager of phrase folders read from the database, an
 * alphanumeric key grid built row by row, and a preview text field that receives typed keys and
 * inserted phrases. onResume rebuilds everything in a fixed order: theme, heights, folder items,
 * search list, key rows, pager, and finally which panel is visible. The grid's typed characters go
 * to one of three targets chosen by inputTarget: the search view, the placeholder field or the
 * preview field. A phrase containing {{...}} placeholders switches input to the placeholder field,
 * and each placeholder is filled in turn before the finished text is inserted. insertedLengths
 * records the length of each insertion so undo can remove it again.
 */
package com.dralanor.lazyboard.Activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.Space
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.dralanor.lazyboard.Keyboard.ItemClickListener
import com.dralanor.lazyboard.Keyboard.KeyboardLayout
import com.dralanor.lazyboard.Keyboard.KeyboardLayouts
import com.dralanor.lazyboard.Keyboard.KeyboardMode
import com.dralanor.lazyboard.Keyboard.Language
import com.dralanor.lazyboard.Keyboard.MyInputMethodService
import com.dralanor.lazyboard.Keyboard.ShiftState
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.dralanor.lazyboard.adapters.FolderPagerAdapter
import com.dralanor.lazyboard.adapters.KeyboardItemsAdapter
import com.dralanor.lazyboard.adapters.SearchResultAdapter
import com.dralanor.lazyboard.helpers.DatabaseHelper
import com.dralanor.lazyboard.helpers.DelayedRepeatClickListener
import com.dralanor.lazyboard.helpers.KeyActionListener
import com.dralanor.lazyboard.models.Folder
import com.dralanor.lazyboard.models.ItemHolder
import com.dralanor.lazyboard.models.ItemKind
import com.dralanor.lazyboard.models.KeyedItem
import com.google.firebase.analytics.FirebaseAnalytics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PreviewActivity : Fragment(), ItemClickListener, KeyActionListener {

    /**
     * Chooses the visible panel: lb shows the folder pager and any other value shows the
     * alphanumeric grid (see updateKeyboardVisibility and toggleKeyboardMode).
     */
    private var keyboardMode = KeyboardMode.lb
    private var preferences: SharedPreferences? = null
    private var rootView: View? = null
    /**
     * Placeholders found in the pending phrase, braces included, in order of appearance; a
     * placeholder that appears twice is listed twice.
     */
    private var promptPlaceholders = ArrayList<String>()
    /**
     * Index into promptPlaceholders of the placeholder now being filled; it also decides whether
     * the return key reads Next or Done.
     */
    private var currentPlaceholderIndex = 0
    /**
     * The phrase being completed; each filled placeholder is substituted into it until it is
     * inserted.
     */
    private var pendingPromptPhrase = ""
    /**
     * Read by getShiftLabel for the shift key's glyph and passed to the row builder, so a change
     * only shows after the rows are rebuilt.
     */
    private var shiftState = ShiftState.noneShift
    /**
     * Routes typed characters, spaces and deletions to the search query, the placeholder field or
     * the preview field.
     */
    private var inputTarget = MyInputMethodService.InputTarget.ALPHANUMERIC
    /**
     * Selects which row set loadKeyboardRows builds and which height change updateKeyboardLayout
     * applies.
     */
    private var keyboardLayout = KeyboardLayout.alphabetic
    private var clipboardManager: ClipboardManager? = null
    /**
     * Assigned in onCreateView; every loader called from onResume reads it, so it must be set
     * before the first resume.
     */
    private lateinit var dbHandler: DatabaseHelper
    /**
     * Replaced by every reloadKeyboard call; the page listener and onItemClick use it, so
     * reloadKeyboard must run before the pager can report a page.
     */
    private lateinit var keyboardItemsAdapter: KeyboardItemsAdapter
    /**
     * One list shared by the icon strip adapter and the pager adapter; reloadKeyboard clears and
     * refills it in place, so both adapters see the new contents.
     */
    private val keyboardItems = mutableListOf<ItemHolder>()
    /**
     * Kept across reloads and re-applied to both the icon strip and the pager after each rebuild.
     */
    private var currentPage = 0
    /**
     * Top-level folders with the dice icon and at least one phrase; loadFolders collects them and
     * addUncategorizedFolder attaches them to the uncategorized item.
     */
    private val randomPhrases = ArrayList<Folder>()
    /**
     * Every phrase in the database; filterPhrases searches its titles and onClearSearchClick shows
     * it whole.
     */
    private val allPhrases = ArrayList<KeyedItem>()
    private lateinit var searchResultAdapter: SearchResultAdapter
    /**
     * Stack of character counts appended to the preview; undo pops the last one and deletes that
     * many characters.
     */
    private var insertedLengths = ArrayList<Int>()
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs repeatRunnable for
     * held delete keys.
     */
    private val handler = Handler()
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Subfolders opened from the pager, innermost last; navigateBack pops it and reloads the
     * previous level.
     */
    private var folderStack = ArrayList<Folder>()


    /**
     * Selects the sound effect in playKeySound.
     */
    enum class KeyAction {
        RETURN_KEY, DELETE_KEY, SPACE_KEY, STANDARD_KEY
    }


    /**
     * Gets the clipboard, analytics, preferences and database before any listener is attached.
     * rootView is the keyboard layout inside the inflated view, and the setup methods look up
     * their ids under it, while the copy and clear buttons are looked up on the whole view. Only
     * listeners are attached here; contents are filled in onResume.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        clipboardManager =
            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        analytics = FirebaseAnalytics.getInstance(requireContext())
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        dbHandler = DatabaseHelper(requireContext(), null)
        val view = inflater.inflate(R.layout.activity_preview, container, false)
        rootView = view.findViewById(R.id.lazyboardKeyboardLayout)

        // Keeps the icon strip highlight and currentPage in step when the user swipes the pager.
        rootView?.findViewById<ViewPager>(R.id.viewPager)
            ?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageSelected(position: Int) {
                    keyboardItemsAdapter.setSelectedPage(position)
                    currentPage = position
                    keyboardItemsAdapter.notifyDataSetChanged()
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }
            })
        // Each setup call only attaches click or touch listeners; none of them reads the database.
        setupSwitchKeyboard()
        setupSpaceButton()
        setupReturnKey()
        setupDeleteTouch()
        setupUndoButton()
        setupBackButton()
        setupAlphanumericButton()
        setupSearchClose()
        view.findViewById<ImageButton>(R.id.copyPreviewTextButton)?.setOnClickListener {
            onCopyTextClick(it)
        }
        view.findViewById<ImageButton>(R.id.clearPreviewTextButton)?.setOnClickListener {
            onClearTextClick(it)
        }
        setupDismissButton()
        return view
    }

    /**
     * Order matters: reloadKeyboard fills keyboardItems before showFolderPager hands it to a new
     * pager adapter, and clearKeyRows empties the rows so loadKeyboardRows does not add a second
     * copy of every key on each resume. updateKeyboardVisibility runs last so it overrides the
     * visibility set by showFolderPager.
     */
    override fun onResume() {
        super.onResume()
        applyTheme()
        updateKeyboardHeights()
        reloadKeyboard(null)
        loadSearchResults()
        clearKeyRows()
        loadKeyboardRows()
        showFolderPager(null)
        updateKeyboardVisibility()
    }

    /**
     * Empties all five key rows; every rebuild goes through here before loadKeyboardRows.
     */
    private fun clearKeyRows() {
        rootView?.findViewById<LinearLayoutCompat>(R.id.row0_linear_layout)?.removeAllViews()
        rootView?.findViewById<LinearLayoutCompat>(R.id.row1_linear_layout)?.removeAllViews()
        rootView?.findViewById<LinearLayoutCompat>(R.id.row2_linear_layout)?.removeAllViews()
        rootView?.findViewById<LinearLayoutCompat>(R.id.row3_linear_layout)?.removeAllViews()
        rootView?.findViewById<LinearLayoutCompat>(R.id.row4_linear_layout)?.removeAllViews()
    }


    /**
     * Rebuilds the key rows and, unless clear is true, resizes the grid by 75 pixels. Example:
     * alphabetic to ?123 shrinks it by 75; ?123 to =\< changes nothing; =\< back to ?123 passes
     * clear = true so it stays; ABC then grows it by 75, which returns it to where it started.
     * Shift changes pass clear = true, so they only relabel keys.
     */
    private fun updateKeyboardLayout(clear: Boolean = false) {
        clearKeyRows()

        when (keyboardLayout) {
            KeyboardLayout.alphabetic -> {
                if (!clear) {
                    // Height is changed on the existing layout params in raw pixels and only takes
                    // effect after requestLayout.
                    rootView?.findViewById<LinearLayoutCompat>(R.id.alphanumeric_keyboard_layout)?.layoutParams?.let {
                        it.height = it.height + 75
                    }
                    rootView?.findViewById<LinearLayoutCompat>(R.id.alphanumeric_keyboard_layout)
                        ?.requestLayout()
                }
            }
            // In this branch requestLayout runs even when clear is true; only the height change is
            // skipped.
            KeyboardLayout.numbers -> {
                if (!clear)
                    rootView?.findViewById<LinearLayoutCompat>(R.id.alphanumeric_keyboard_layout)?.layoutParams?.let {
                        it.height = it.height - 75
                    }
                rootView?.findViewById<LinearLayoutCompat>(R.id.alphanumeric_keyboard_layout)
                    ?.requestLayout()
            }
            else -> {

            }
        }
        // Rows are rebuilt last so they use the layout chosen by the caller.
        loadKeyboardRows()
    }

    /**
     * Alphabetic rows depend on language and shift state; the other layouts depend only on
     * language and layout. Each row goes to the container whose number is its index, and rows
     * after index 4 get no container.
     */
    private fun loadKeyboardRows() {
        val builder =
            if (keyboardLayout == KeyboardLayout.alphabetic)
                KeyboardLayouts.RowBuilder.alphabeticRows(getKeyboardLanguage(), shiftState)
            else
                KeyboardLayouts.RowBuilder.rows(getKeyboardLanguage(), keyboardLayout)

        for ((rowIndex, row) in builder.withIndex()) {
            addKeyRow(row, rowIndex)
        }
    }

    /**
     * Key width comes from the full system screen width, not from the row's own width. Example: 10
     * keys on a 1080 px screen give (1080 - 110) / 10 = 97 px per key. Each key is followed by a
     * 10 px Space, so a row's last child is a spacer and its last key is the second-last child.
     */
    private fun addKeyRow(row: ArrayList<String>, rowIndex: Int) {
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val buttonWidth = (screenWidth - (row.size * 11)) / row.size

        for (key in row) {
            val button = createKeyButton(buttonWidth, key, rowIndex)
            // A new spacer is made per key because a view can have only one parent.
            val space = Space(requireContext())
            space.minimumWidth = 10

            // The same button and spacer pair is added to whichever row container matches
            // rowIndex; the five branches differ only in the container id.
            when (rowIndex) {
                0 -> {
                    rootView?.findViewById<LinearLayoutCompat>(R.id.row0_linear_layout)
                        ?.addView(button)
                    rootView?.findViewById<LinearLayoutCompat>(R.id.row0_linear_layout)
                        ?.addView(space)
                }

                1 -> {
                    rootView?.findViewById<LinearLayoutCompat>(R.id.row1_linear_layout)
                        ?.addView(button)
                    rootView?.findViewById<LinearLayoutCompat>(R.id.row1_linear_layout)
                        ?.addView(space)
                }

                2 -> {
                    rootView?.findViewById<LinearLayoutCompat>(R.id.row2_linear_layout)
                        ?.addView(button)
                    rootView?.findViewById<LinearLayoutCompat>(R.id.row2_linear_layout)
                        ?.addView(space)
                }

                3 -> {
                    rootView?.findViewById<LinearLayoutCompat>(R.id.row3_linear_layout)
                        ?.addView(button)
                    rootView?.findViewById<LinearLayoutCompat>(R.id.row3_linear_layout)
                        ?.addView(space)
                }

                4 -> {
                    rootView?.findViewById<LinearLayoutCompat>(R.id.row4_linear_layout)
                        ?.addView(button)
                    rootView?.findViewById<LinearLayoutCompat>(R.id.row4_linear_layout)
                        ?.addView(space)
                }
            }
        }
    }

    /**
     * A missing or unknown language setting falls back to English.
     */
    private fun getKeyboardLanguage(): Language {
        val settings = PreferenceManager.getDefaultSharedPreferences(requireContext())
        return when (settings?.getString(
            "alphanumeric_keyboard_language",
            "english"
        ) ?: "english") {
            "english" -> Language.english
            "spanish" -> Language.spanish
            "german" -> Language.german
            "russian" -> Language.russian
            "thai" -> Language.thai
            "arabic" -> Language.arabic
            else -> Language.english
        }
    }

    /**
     * Builds one key: its width, its label, its theme colours and its listener. Example with a
     * base width of 97 px: in symbolKeys row 2 the ?123 key gets 122 and the other keys 92; comma,
     * period and the Arabic comma are fixed at 50; space gets 217.
     */
    private fun createKeyButton(
        buttonWidth: Int,
        keyLabel: String,
        rowIndex: Int
    ): AppCompatButton {
        val button = AppCompatButton(requireContext())
        var myWidth = buttonWidth;
        if (keyboardLayout == KeyboardLayout.symbolKeys && rowIndex == 2) {
            if (keyLabel == "?123")
                myWidth += 25
            else
                myWidth -= 5
        }
        // This fixed width replaces any earlier adjustment, including the symbolKeys row 2 change.
        if (keyLabel == ",")
            myWidth = 50
        else if (keyLabel == ".")
            myWidth = 50
        else if (keyLabel == "،")
            myWidth = 50
        else if (keyLabel == "space")
            myWidth += 120
        // Each key fills the row height.
        button.layoutParams = LinearLayout.LayoutParams(myWidth, LinearLayout.LayoutParams.MATCH_PARENT)

        // The shift key shows the glyph for the current shift state, and the return key shows Next
        // or Done while placeholders are being filled, Done when the current placeholder is the
        // last.
        when (keyLabel) {
            "⇧" -> {
                button.text = getShiftLabel()
            }

            "⏎" -> {
                button.text =
                    if (inputTarget == MyInputMethodService.InputTarget.PLACEHOLDER) (if (currentPlaceholderIndex == promptPlaceholders.size - 1) getString(
                        R.string.done
                    ) else getString(
                        R.string.next
                    )) else keyLabel
            }

            else -> {
                button.text = keyLabel
            }
        }

        button.textAlignment = View.TEXT_ALIGNMENT_CENTER
        button.gravity = Gravity.CENTER
        button.textSize = 20f
        button.isClickable = true
        button.isFocusable = true
        // The background is set before applyKeyTheme because the theme tints that drawable.
        button.setBackgroundResource(R.drawable.default_button_selector)
        applyKeyTheme(button)
        // The delete key is recognised by its label and gets a touch listener so holding it
        // repeats.
        if (button.text == "⌫") {
            button.setOnTouchListener { v, event ->
                handleRepeatTouch(
                    v,
                    event
                )
            };
        } else {
            // A key whose label equals the current shift glyph gets a DelayedRepeatClickListener
            // built from this fragment and 200L instead of onKeyPressed; every other key goes to
            // onKeyPressed.
            button.setOnClickListener(if (button.text == getShiftLabel()) DelayedRepeatClickListener(
                this,
                200L
            ) else object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    onKeyPressed(v)
                }
            })
        }

        return button
    }

    /**
     * Any theme value other than "light" gives the dark colours. SRC mode replaces the drawable's
     * own colours with the tint colour.
     */
    private fun applyKeyTheme(button: AppCompatButton) {
        val theme = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString(
            "theme",
            "light"
        )
        if (theme == "light") {
            button.background?.setColorFilter(
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.lightSecondBGColor
                    ), PorterDuff.Mode.SRC
                )
            )
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.lightTextColor))
        } else {
            button.background?.setColorFilter(
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.darkSecondBGColor
                    ), PorterDuff.Mode.SRC
                )
            )
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.darkTextColor))
        }
    }

    /**
     * Uses the same light/dark rule as applyKeyTheme for the fixed views of the layout:
     * background, space and mode buttons, and icon tints.
     */
    private fun applyTheme() {
        val isLight = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString("theme", "light") == "light"
        val backgroundColor = if (isLight) R.color.lightBGColor else R.color.darkBGColor
        val secondBackgroundColor =
            if (isLight) R.color.lightSecondBGColor else R.color.darkSecondBGColor
        val textColor = if (isLight) R.color.lightTextColor else R.color.darkTextColor

        rootView?.setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColor))
        rootView?.findViewById<AppCompatButton>(R.id.spaceButton)?.background?.setColorFilter(
            PorterDuffColorFilter(
                ContextCompat.getColor(requireContext(), secondBackgroundColor),
                PorterDuff.Mode.SRC
            )
        )
        rootView?.findViewById<AppCompatButton>(R.id.spaceButton)
            ?.setTextColor(ContextCompat.getColor(requireContext(), textColor))
        rootView?.findViewById<AppCompatImageView>(R.id.switchKeyboardImageView)
            ?.setColorFilter(ContextCompat.getColor(requireContext(), textColor))
        rootView?.findViewById<AppCompatImageView>(R.id.deleteCharImageView)
            ?.setColorFilter(ContextCompat.getColor(requireContext(), textColor))
        rootView?.findViewById<AppCompatImageView>(R.id.returnKeyImageView)
            ?.setColorFilter(ContextCompat.getColor(requireContext(), textColor))
        rootView?.findViewById<AppCompatTextView>(R.id.emptyKeyboardTextView)
            ?.setTextColor(ContextCompat.getColor(requireContext(), textColor))
        rootView?.findViewById<AppCompatImageView>(R.id.undoPhraseImageView)
            ?.setColorFilter(ContextCompat.getColor(requireContext(), textColor))
        rootView?.findViewById<AppCompatButton>(R.id.alphanumeric_keyboardButton)?.background?.setColorFilter(
            PorterDuffColorFilter(
                ContextCompat.getColor(requireContext(), secondBackgroundColor),
                PorterDuff.Mode.SRC
            )
        )
        rootView?.findViewById<AppCompatButton>(R.id.alphanumeric_keyboardButton)
            ?.setTextColor(ContextCompat.getColor(requireContext(), textColor))
    }

    /**
     * createKeyButton compares a key's label with this glyph to decide which key gets the shift
     * listener, so the labels returned here must stay in step with the shift key's label in the
     * row builder.
     */
    private fun getShiftLabel(): String {
        return when (shiftState) {
            ShiftState.noneShift -> "⇧"
            ShiftState.shift -> "⬆︎"
            ShiftState.caps -> "⇪"
        }
    }

    /**
     * Handles every grid key except shift and delete. Next and Done are tested first because the
     * return key takes those labels while placeholders are pending. Layout switch keys and
     * character keys return early after their own sound; only return and space reach the final
     * keyAction call.
     */
    private fun onKeyPressed(view: View?) {
        val button = view as AppCompatButton
        val keyText = button.text

        // ── Placeholder advance ────────────────────────────────────────────────────────
        if (keyText == getString(R.string.next) || keyText == getString(R.string.done)) {
            fillNextPlaceholder()
            return
        }

        // ── Key handling ───────────────────────────────────────────────────────────────
        val action: KeyAction = when (keyText) {
            "⏎" -> {
                // Outside alphanumeric input the return key does nothing and plays no sound.
                if (inputTarget != MyInputMethodService.InputTarget.ALPHANUMERIC) return
                requireView().findViewById<AppCompatEditText>(R.id.previewEditText).append("\n")
                KeyAction.RETURN_KEY
            }

            "space" -> {
                when (inputTarget) {
                    MyInputMethodService.InputTarget.SEARCH -> {
                        // Space is added at the end of the query; setQuery submits it and the
                        // result list is filtered again.
                        val newText = rootView?.findViewById<SearchView>(R.id.searchView)?.query.toString() + " "
                        rootView?.findViewById<SearchView>(R.id.searchView)?.setQuery(newText, true)
                        filterPhrases(newText)
                    }
                    // The placeholder field takes the space at its end; when neither search nor
                    // placeholder input is active, the preview field does.
                    MyInputMethodService.InputTarget.PLACEHOLDER ->
                        rootView?.findViewById<AppCompatEditText>(R.id.placeholderEditText)?.append(" ")
                    else -> requireView().findViewById<AppCompatEditText>(R.id.previewEditText).append(" ")
                }
                KeyAction.SPACE_KEY
            }

            "?123" -> {
                // The sound plays first, then the layout changes.
                keyAction(KeyAction.STANDARD_KEY, true)
                // Coming from symbols keeps the grid height, since the numbers height was already
                // applied on the way to symbols.
                val clear = keyboardLayout == KeyboardLayout.symbolKeys
                keyboardLayout = KeyboardLayout.numbers
                updateKeyboardLayout(clear)
                return
            }

            "ABC" -> {
                // Always passes clear = false, so the grid grows by 75 pixels each time this key
                // is pressed.
                keyAction(KeyAction.STANDARD_KEY, true)
                keyboardLayout = KeyboardLayout.alphabetic
                updateKeyboardLayout()
                return
            }

            "=\\<" -> {
                keyAction(KeyAction.STANDARD_KEY, true)
                keyboardLayout = KeyboardLayout.symbolKeys
                updateKeyboardLayout()
                return
            }

            else -> {
                // Any other label is inserted as text, with the sound played first.
                keyAction(KeyAction.STANDARD_KEY, true)
                // Characters are added at the end of the chosen target, not at its cursor.
                when (inputTarget) {
                    MyInputMethodService.InputTarget.SEARCH -> {
                        val current = rootView?.findViewById<SearchView>(R.id.searchView)?.query.toString()
                        val newText = current + keyText
                        rootView?.findViewById<SearchView>(R.id.searchView)
                            ?.setQuery(newText, true)
                        filterPhrases(newText)
                    }
                    MyInputMethodService.InputTarget.PLACEHOLDER -> {
                        val current = rootView?.findViewById<AppCompatEditText>(R.id.placeholderEditText)
                            ?.text.toString()
                        rootView?.findViewById<AppCompatEditText>(R.id.placeholderEditText)
                            ?.setText(current + keyText)
                    }
                    else -> {
                        requireView().findViewById<AppCompatEditText>(R.id.previewEditText)
                            .append(keyText)
                    }
                }
                // A single shift applies to one key only
                if (shiftState != ShiftState.shift) return
                // A single shift returns to no shift after one character, while caps stays on;
                // rows are rebuilt with clear = true so only the labels change.
                shiftState = ShiftState.noneShift
                updateKeyboardLayout(true)
                return
            }
        }
        // Only return and space get here, and their sound uses the alphanumeric key sound
        // preference.
        keyAction(action, true)
    }

    /**
     * Touch handler for the grid's delete key: one deletion with sound and haptic on press, then
     * repeatRunnable deletes every 100 ms until release or cancel. It passes true, so the
     * alphanumeric key sound preference decides the sound.
     */
    private fun handleRepeatTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                deleteLastChar(true)
                // Repeats start 100 ms after the press, the same as their own interval.
                handler.postDelayed(repeatRunnable, 100L)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(repeatRunnable)
            }
        }
        // Consuming every event means no click is delivered for this key.
        return true
    }

    /**
     * Touch handler for the pager's delete icon; same timing as handleRepeatTouch, but its sound
     * follows the general keys_sound preference.
     */
    private fun handleDeleteTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                deleteLastChar()
                handler.postDelayed(repeatRunnable, 100L)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(repeatRunnable)
            }
        }
        // Return true so no other handler fires
        return true
    }


    /**
     * This reschedules itself every 100 ms, and only removeCallbacks on ACTION_UP or ACTION_CANCEL
     * stops it. Both delete handlers share this instance.
     */
    private val repeatRunnable = object : Runnable {
        override fun run() {
            // Repeated deletions call deleteChars directly, so only the first deletion of a hold
            // plays a sound or a haptic.
            deleteChars()
            handler.postDelayed(this, 100L)
        }
    }

    /**
     * The dictionary flag chooses the preference that turns sound on: alphanumeric_keys_sound for
     * grid keys, keys_sound for the pager controls; both are off when unset.
     */
    private fun keyAction(action: KeyAction, dictionary: Boolean = false) {
        var enabled = false;
        if (dictionary) {
            enabled = preferences?.getBoolean("alphanumeric_keys_sound", false) ?: false
        } else {
            enabled = preferences?.getBoolean("keys_sound", false) ?: false
        }
        if (!enabled)
            return
        playKeySound(action)
    }

    /**
     * The when covers all four actions, so the initial sound id is always replaced. The volume
     * preference is passed to playSoundEffect as a float, and it is 0 when preferences are
     * missing.
     */
    private fun playKeySound(action: KeyAction) {
        val volume = preferences?.getInt("keys_volume", 5) ?: 0
        var soundId = 5
        when (action) {
            KeyAction.STANDARD_KEY -> {
                soundId = AudioManager.FX_KEYPRESS_STANDARD
            }

            KeyAction.SPACE_KEY -> {
                soundId = AudioManager.FX_KEYPRESS_SPACEBAR
            }

            KeyAction.RETURN_KEY -> {
                soundId = AudioManager.FX_KEYPRESS_RETURN
            }

            KeyAction.DELETE_KEY -> {
                soundId = AudioManager.FX_KEYPRESS_DELETE
            }
        }
        (requireContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.playSoundEffect(
            soundId,
            volume.toFloat()
        )
    }

    /**
     * A tap only gives sound and haptic feedback; a long press opens the system input method
     * picker.
     */
    private fun setupSwitchKeyboard() {
        rootView?.findViewById<AppCompatImageView>(R.id.switchKeyboardImageView)?.setOnClickListener {
            onSwitchClick(it)
        }
        rootView?.findViewById<AppCompatImageView>(R.id.switchKeyboardImageView)
            ?.setOnLongClickListener { v ->
                onSwitchLongClick(v)
            }
    }

    private fun setupBackButton() {
        rootView?.findViewById<AppCompatImageView>(R.id.backImageView)?.setOnClickListener {
            onBackClicked(
                it
            )
        }
    }

    private fun setupUndoButton() {
        rootView?.findViewById<AppCompatImageView>(R.id.undoPhraseImageView)?.setOnClickListener {
            onUndoClick(
                it
            )
        }
    }

    private fun setupSpaceButton() {
        rootView?.findViewById<AppCompatButton>(R.id.spaceButton)?.setOnClickListener {
            onSpaceClick(it)
        }
    }

    /**
     * The clear button inside SearchView belongs to the framework, so it is found by resource name
     * and its listener is replaced: closing search then clears the query and lists every phrase
     * again. The search icon switches input to search.
     */
    private fun setupSearchClose() {
        val closeButtonId = rootView?.findViewById<SearchView>(R.id.searchView)
            ?.context?.resources?.getIdentifier(
                "android:id/search_close_btn", null, null
            ) ?: 0
        (rootView?.findViewById<SearchView>(R.id.searchView)?.findViewById<ImageView>(closeButtonId) as ImageView)
            .setOnClickListener { onSearchClose(it) }
        rootView?.findViewById<AppCompatImageView>(R.id.searchImageView)
            ?.setOnClickListener { onSearchClick(it) }
    }

    /**
     * Deletes the last recorded insertion from the end of the field chosen by inputTarget and pops
     * its length. Example: after inserting "Hello " (6 characters) one undo removes 6 characters.
     * With nothing recorded, only the sound and haptic happen.
     */
    private fun onUndoClick(v: View?) {
        keyAction(KeyAction.DELETE_KEY)
        performHaptic(rootView?.findViewById(R.id.undoPhraseImageView))
        if (insertedLengths.isNotEmpty()) {
            deleteChars(insertedLengths.last())
            // dropLast returns a new list, which becomes the stack.
            insertedLengths = ArrayList(insertedLengths.dropLast(1))
        }
    }

    /**
     * The pager's delete icon uses the touch handler so holding it repeats.
     */
    private fun setupDeleteTouch() {
        rootView?.findViewById<AppCompatImageView>(R.id.deleteCharImageView)
            ?.setOnTouchListener { v, event ->
                handleDeleteTouch(v, event)
            }
    }


    /**
     * Dismissing the grid calls switchToAlphanumeric, which resets input and shows the panel for
     * the current mode.
     */
    private fun setupDismissButton() {
        rootView?.findViewById<AppCompatImageView>(R.id.dismiss_alpha_keyboard_imageView)
            ?.setOnClickListener {
                onDismissAlphaKeyboardClick(it)
            }
    }

    private fun setupReturnKey() {
        rootView?.findViewById<AppCompatImageView>(R.id.returnKeyImageView)
            ?.setOnClickListener { onReturnKeyClick(it) }
    }

    private fun setupAlphanumericButton() {
        rootView?.findViewById<AppCompatButton>(R.id.alphanumeric_keyboardButton)
            ?.setOnClickListener { toggleAlphanumericLayout(it) }
    }

    /**
     * Submits an empty query, then lists every phrase, or shows the no-match message when there
     * are none.
     */
    private fun onClearSearchClick() {
        rootView?.findViewById<SearchView>(R.id.searchView)?.setQuery("", true)
        if (allPhrases.isNotEmpty()) {
            rootView?.findViewById<RecyclerView>(R.id.searchResultRecyclerView)?.visibility =
                View.VISIBLE
            rootView?.findViewById<AppCompatTextView>(R.id.noMatchedPhrasesTextView)?.visibility =
                View.GONE
            searchResultAdapter.updateItems(allPhrases)
        } else {
            rootView?.findViewById<RecyclerView>(R.id.searchResultRecyclerView)?.visibility =
                View.GONE
            rootView?.findViewById<AppCompatTextView>(R.id.noMatchedPhrasesTextView)?.visibility =
                View.VISIBLE
        }
    }

    /**
     * Flips the mode and shows the panel that belongs to the new mode.
     */
    private fun toggleKeyboardMode() {
        if (keyboardMode == KeyboardMode.abc) {
            keyboardMode = KeyboardMode.lb
            showKeyboardPager()
        } else {
            keyboardMode = KeyboardMode.abc
            showAlphanumericKeyboard()
        }
    }

    /**
     * Shows the panel for the current mode without changing it.
     */
    private fun updateKeyboardVisibility() {
        if (keyboardMode == KeyboardMode.lb)
            showKeyboardPager()
        else
            showAlphanumericKeyboard()
    }

    /**
     * Hides the pager, folder icons, controls and empty message so only the grid shows.
     */
    private fun showAlphanumericKeyboard() {
        rootView?.findViewById<LinearLayoutCompat>(R.id.alphanumeric_keyboard_layout)?.visibility =
            View.VISIBLE
        rootView?.findViewById<ViewPager>(R.id.viewPager)?.visibility = View.GONE
        rootView?.findViewById<LinearLayoutCompat>(R.id.folders_icons_layout)?.visibility =
            View.GONE
        rootView?.findViewById<LinearLayoutCompat>(R.id.keyboardControlsLayout)?.visibility =
            View.GONE
        rootView?.findViewById<AppCompatTextView>(R.id.emptyKeyboardTextView)?.visibility =
            View.GONE
    }

    /**
     * A new pager adapter is made on every call over the shared keyboardItems list. A null folder
     * means the top level and Folder items; otherwise the pages are treated as SubFolder items.
     */
    private fun showFolderPager(folder: Folder?) {
        val folderType = if (folder != null) ItemKind.ItemType.SubFolder else ItemKind.ItemType.Folder
        val folderPagerAdapter = FolderPagerAdapter(
            requireContext(), folderType, keyboardItems, this
        )
        rootView?.findViewById<ViewPager>(R.id.viewPager)
            ?.setAdapter(folderPagerAdapter)

        updateEmptyState()
        // currentPage is re-applied after the adapter swap so the pager stays on the page the icon
        // strip highlights.
        rootView?.findViewById<ViewPager>(R.id.viewPager)?.setCurrentItem(currentPage, true)
    }

    /**
     * Sizes the pager, empty message, control bar and icon strip from the screen height and the
     * keyboard_height setting. Portrait example with a 2400 px screen and 0.85: pager 2400 * 0.23
     * * 0.85 = 469 px, control bar 0.23 * 469 = 107 px, icon strip 0.18 * 469 = 84 px. Landscape
     * uses 0.4 of the height times the setting for the pager and 0.1 of the height for both bars.
     */
    private fun updateKeyboardHeights() {
        val settings = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The setting is stored as a string and parsed to a float; 0.85 is used when it is unset.
        val fKeyboardHeight =
            settings?.getString("keyboard_height", "0.85")?.toFloat() ?: 0.toFloat();
        val height = getScreenHeight().toFloat()
        var keyboardHeight: Float = height * 0.23f * fKeyboardHeight
        var iconsHeight: Float = 0.23f * keyboardHeight
        var toolbarHeight: Float = 0.18f * keyboardHeight
        // Only an exact value of 1.15 gives the control bar the smaller 0.21 factor.
        if (fKeyboardHeight == 1.15f) {
            iconsHeight = 0.21f * keyboardHeight
        }
        if (requireContext().getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
        ) {
            keyboardHeight = 0.4f * height * fKeyboardHeight
            toolbarHeight = height * 0.1f
            iconsHeight = toolbarHeight
        }


        // The pager and the empty message get the same height, so switching between them does not
        // resize the keyboard.
        rootView?.findViewById<ViewPager>(R.id.viewPager)?.let { pager ->
            pager.layoutParams?.height = keyboardHeight.toInt()
            pager.requestLayout()
        }

        rootView?.findViewById<AppCompatTextView>(R.id.emptyKeyboardTextView)?.let { pager ->
            pager.layoutParams?.height = keyboardHeight.toInt()
            pager.requestLayout()
        }

        // iconsHeight goes to the control bar and toolbarHeight to the icon strip.
        rootView?.findViewById<LinearLayoutCompat>(R.id.keyboardControlsLayout)?.apply {
            this.layoutParams?.height = iconsHeight.toInt()
            this.requestLayout()
        }

        rootView?.findViewById<RecyclerView>(R.id.iconsRecyclerView)?.apply {
            this.layoutParams?.height = toolbarHeight.toInt()
            this.requestLayout()
        }

    }

    /**
     * Clears the preview field and logs an event with no extra parameters.
     */
    private fun onClearTextClick(view: View?) {
        requireView().findViewById<AppCompatEditText>(R.id.previewEditText).setText("")
        val params = HashMap<String, String>()
        logAnalytics("clear_preview_text_in_preview", params)
    }

    /**
     * Copies only when the preview has text: puts it on the clipboard as plain text, shows a
     * centred toast and logs an event.
     */
    private fun onCopyTextClick(view: View?) {
        val phraseTextString = requireView().findViewById<AppCompatEditText>(R.id.previewEditText).text
        if (phraseTextString?.isNotEmpty() == true) {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText("label", requireView().findViewById<AppCompatEditText>(R.id.previewEditText).text.toString())
            clipboard.setPrimaryClip(clip)
            val text = getString(R.string.copied_to_clipboard)
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(requireContext(), text, duration)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()

            val params = HashMap<String, String>()
            logAnalytics("copy_preview_text_in_preview", params)
        }
    }

    /**
     * Handles a tapped folder icon, subfolder or phrase. Folder icons jump the pager to that page,
     * since icons and pages share positions. A subfolder is pushed on folderStack and its contents
     * replace the pager. A random phrase folder inserts one of its phrases at random. Any other
     * item inserts its first phrase.
     */
    override fun onItemClick(keyboardItem: ItemHolder, position: Int) {
        keyAction(KeyAction.STANDARD_KEY)
        if (keyboardItem.type == ItemKind.ItemType.Folder) {
            rootView?.findViewById<ViewPager>(R.id.viewPager)?.setCurrentItem(position, true)
            keyboardItemsAdapter.setSelectedPage(position)
            currentPage = position
            keyboardItemsAdapter.notifyDataSetChanged()
        } else if (keyboardItem.type == ItemKind.ItemType.SubFolder) {
            // Only the first subfolder of the item is opened.
            val folder: Folder = keyboardItem.subfolders.first()
            folderStack.add(folder)
            reloadKeyboard(keyboardItem.subfolders.first())
            showFolderPager(keyboardItem.subfolders.first())
        } else if (keyboardItem.type == ItemKind.ItemType.RandomPhrase) {
            // Random phrases go straight to insertText, so clipboard and placeholder markers in
            // them are not processed.
            val phrases = getPhraseTexts(keyboardItem.folder.folderId)
            insertText(phrases.random())
        } else {
            val phrase = keyboardItem.phrases.first()
            val phraseTextString: String
            // A phrase with this colour value is a date pattern for DateFormat.format; for example
            // a phrase "dd/MM/yyyy" inserts today's date in that form. Date phrases skip
            // insertPhraseText and its clipboard and placeholder handling.
            if (phrase.color == "-200") { // insert date phrase
                val now = Date()
                phraseTextString = DateFormat.format(phrase.phrase, now).toString()
            } else {
                // Ordinary phrases go through clipboard and placeholder handling before insertion.
                insertPhraseText(keyboardItem.phrases.first().phrase)
                return
            }
            insertText(phraseTextString)
        }
    }

    /**
     * Rebuilds keyboardItems for a folder, or for the top level when folder is null, then gives
     * the icon strip a new adapter and a horizontal layout manager and restores the highlight to
     * currentPage.
     */
    private fun reloadKeyboard(folder: Folder?) {
        keyboardItems.clear()
        loadFolders(folder)
        if (folder == null) {
            // The uncategorized item is added after loadFolders has sorted the list, so at the top
            // level it is last whatever the sort setting.
            addUncategorizedFolder()
        }
        keyboardItemsAdapter = KeyboardItemsAdapter(keyboardItems, true, this)
        rootView?.findViewById<RecyclerView>(R.id.iconsRecyclerView)?.adapter = keyboardItemsAdapter

        val layoutManager = LinearLayoutManager(
            requireContext(), RecyclerView.HORIZONTAL, false
        )

        rootView?.findViewById<RecyclerView>(R.id.iconsRecyclerView)?.layoutManager = layoutManager

        keyboardItemsAdapter.setSelectedPage(currentPage)
        keyboardItemsAdapter.notifyDataSetChanged()
    }

    /**
     * Pops one level and reloads the folder now on top of the stack, or the top level when the
     * stack becomes empty. An empty stack stays empty, so the top level is loaded. currentPage is
     * not reset, so the pager tries to keep its page index.
     */
    override fun navigateBack() {
        folderStack = ArrayList(folderStack.dropLast(1))
        var folder: Folder? = null;
        if (folderStack.isEmpty()) {
            folder = null
            reloadKeyboard(folder)
        } else {
            reloadKeyboard(folderStack.last())
            folder = folderStack.last()
        }
        showFolderPager(folder)
    }

    /**
     * At the top level, reads every folder, keeps those whose parent id is "0", and builds one
     * pager item per folder that has phrases or subfolders. Dice-icon folders go only into
     * randomPhrases, and only when they have phrases. For a nested folder, builds a single item
     * holding its subfolders and phrases. Either way the items are sorted at the end.
     */
    private fun loadFolders(parentFolder: Folder?) {
        randomPhrases.clear()
        if (parentFolder == null) {
            val foldersCursor = dbHandler.queryFolders()
            foldersCursor?.moveToFirst()
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body is
            // skipped.
            while (foldersCursor?.isAfterLast != true) {
                val folder = Folder()
                folder.parentFolderId =
                    foldersCursor?.getInt(foldersCursor.getColumnIndex("parentFolderId"))
                        .toString()
                if (folder.parentFolderId == "0") {
                    folder.folderId =
                        foldersCursor?.getString(foldersCursor.getColumnIndex("folderId")).toString()
                    // When showing_clipboard is false, the folder with id "-100" is left out; when
                    // unset, it is shown.
                    val hideClipboard = preferences?.getBoolean("showing_clipboard", true) == false
                    if (!(hideClipboard && folder.folderId == "-100")) {
                        // Top-level titles are upper-cased with the default locale, so alphabetic
                        // sorting of these items ignores case differences.
                        folder.title =
                            foldersCursor?.getString(foldersCursor.getColumnIndex("title"))
                                ?.uppercase(Locale.getDefault()).toString()
                        folder.icon =
                            foldersCursor?.getString(foldersCursor.getColumnIndex("icon")).toString()
                        folder.timestamp =
                            foldersCursor?.getString(foldersCursor.getColumnIndex("timestamp")).toString()
                        // The phrase count comes from a separate query whose cursor is closed at
                        // once; only the count is kept.
                        val phrasesCursor = dbHandler.queryPhrases(folder.folderId)
                        folder.phraseCount = phrasesCursor?.count ?: 0
                        phrasesCursor?.close()
                        val keyboardItem = ItemHolder()
                        keyboardItem.type =
                            if (folder.icon == "🎲")
                                ItemKind.ItemType.RandomPhrase
                            else
                                ItemKind.ItemType.Folder
                        keyboardItem.folder = folder
                        if (keyboardItem.type == ItemKind.ItemType.RandomPhrase) {
                            if (folder.phraseCount > 0)
                                randomPhrases.add(folder)
                        } else {
                            // Subfolders are added before phrases because addFolderPhrases adds
                            // the item only when it has phrases or subfolders.
                            addFolderContents(folder, keyboardItem)
                            addFolderPhrases(folder, keyboardItem)
                        }
                    }
                }
                foldersCursor?.moveToNext()
            }
            foldersCursor?.close()
            sortKeyboardItems()
            return
        }
        val keyboardItem = ItemHolder()
        keyboardItem.type = ItemKind.ItemType.Folder
        keyboardItem.folder = parentFolder
        addFolderContents(parentFolder, keyboardItem)
        addFolderPhrases(parentFolder, keyboardItem)
        sortKeyboardItems()
    }

    /**
     * Adds each child folder that has at least one phrase or one child folder of its own; empty
     * children are left out. Each child costs two more queries for its counts. Subfolder titles
     * keep their case.
     */
    private fun addFolderContents(folder: Folder, keyboardItem: ItemHolder) {
        val subfolderCursor = dbHandler.querySubfolders(folder.folderId)
        subfolderCursor?.moveToFirst()
        if (subfolderCursor?.count != 0) {
            while (subfolderCursor?.isAfterLast != true) {
                val subfolder = Folder()
                subfolder.folderId =
                    subfolderCursor?.getString(subfolderCursor.getColumnIndex("folderId"))
                        .toString()
                subfolder.title =
                    subfolderCursor?.getString(subfolderCursor.getColumnIndex("title")).toString()
                subfolder.icon =
                    subfolderCursor?.getString(subfolderCursor.getColumnIndex("icon")).toString()
                subfolder.timestamp =
                    subfolderCursor?.getString(subfolderCursor.getColumnIndex("timestamp"))
                        .toString()
                val childFoldersCursor = dbHandler.querySubfolders(subfolder.folderId)
                subfolder.subfolderCount = childFoldersCursor?.count ?: 0
                childFoldersCursor?.close()
                val phrasesCursor = dbHandler.queryPhrases(subfolder.folderId)
                subfolder.phraseCount = phrasesCursor?.count ?: 0
                phrasesCursor?.close()
                if (subfolder.phraseCount != 0 || subfolder.subfolderCount != 0)
                    keyboardItem.subfolders.add(subfolder)
                subfolderCursor?.moveToNext()
            }
            // Sorted with the same sort_keys setting as the other lists.
            sortFolders(keyboardItem.subfolders)
        }
        subfolderCursor?.close()
    }

    /**
     * Reads every phrase of the folder into the item and sorts them, then adds the item to
     * keyboardItems. A folder with neither phrases nor subfolders is not added.
     */
    private fun addFolderPhrases(folder: Folder, keyboardItem: ItemHolder) {
        val phrases = dbHandler.queryPhrases(folder.folderId)
        phrases?.moveToFirst()
        if (phrases?.count != 0) {
            while (phrases?.isAfterLast != true) {
                val phrase = KeyedItem()
                phrase.phraseId =
                    phrases?.getString(phrases.getColumnIndex("phraseId")).toString()
                phrase.title = phrases?.getString(phrases.getColumnIndex("title")).toString()
                phrase.phrase = phrases?.getString(phrases.getColumnIndex("phrase")).toString()
                phrase.color = phrases?.getString(phrases.getColumnIndex("color")).toString()
                phrase.timestamp =
                    phrases?.getString(phrases.getColumnIndex("timestamp")).toString()
                keyboardItem.phrases.add(phrase)
                phrases?.moveToNext()
            }
            sortPhrases(keyboardItem.phrases)
        } else if (keyboardItem.subfolders.isEmpty()) {
            return
        }
        keyboardItems.add(keyboardItem)
    }

    /**
     * Sorts by the sort_keys setting: created date ascending (the default) or descending, or title
     * ascending or descending. An unknown value leaves the query order, and lists of one or no
     * item are not sorted. Date sorting parses both timestamps on every comparison.
     */
    private fun sortFolders(list: ArrayList<Folder>) {
        val settings = PreferenceManager.getDefaultSharedPreferences(requireContext())
        when (settings?.getString("sort_keys", "createdDateAsc")) {
            "createdDateAsc" -> {
                if(list.size > 1)
                    list.sortWith(Comparator { folder1, folder2 -> compareValues(parseTimestamp(folder1.timestamp), parseTimestamp(folder2.timestamp)) })
            }

            "createdDateDsc" -> {
                if(list.size > 1)
                    list.sortWith(Comparator { folder1, folder2 ->
                        compareValues(
                            parseTimestamp(folder2.timestamp), parseTimestamp(folder1.timestamp)
                        )
                    })
            }

            "alphabeticallyAsc" -> {
                if(list.size > 1)
                    list.sortWith(AscendingScoreComparator())
            }

            "alphabeticallyDsc" -> {
                if(list.size > 1)
                    list.sortWith(DescendingScoreComparator())
            }
        }

    }

    /**
     * Same setting and rules as sortFolders, applied to phrases by their own timestamp or title.
     */
    private fun sortPhrases(list: ArrayList<KeyedItem>) {
        val settings = PreferenceManager.getDefaultSharedPreferences(requireContext())
        when (settings?.getString("sort_keys", "createdDateAsc")) {
            "createdDateAsc" -> {
                if(list.size > 1)
                    list.sortWith(Comparator { phrase1, phrase2 -> compareValues(parseTimestamp(phrase1.timestamp), parseTimestamp(phrase2.timestamp)) })
            }

            "createdDateDsc" -> {
                if(list.size > 1)
                    list.sortWith(
                        Comparator { phrase1, phrase2
                            ->
                            compareValues(
                                parseTimestamp(phrase2.timestamp), parseTimestamp(phrase1.timestamp)
                            )
                        })
            }

            "alphabeticallyAsc" -> {
                if(list.size > 1)
                    list.sortWith(AscendingKeyComparator())
            }

            "alphabeticallyDsc" -> {
                if(list.size > 1)
                    list.sortWith(DescendingKeyComparator())
            }
        }
    }

    /**
     * Same setting and rules as sortFolders, applied to pager items by their folder's timestamp or
     * title.
     */
    private fun sortKeyboardItems() {
        val settings = PreferenceManager.getDefaultSharedPreferences(requireContext())
        when (settings?.getString("sort_keys", "createdDateAsc")) {
            "createdDateAsc" -> {
                if(keyboardItems.size > 1)
                    keyboardItems.sortWith(Comparator { item1, item2 -> compareValues(parseTimestamp(item1.folder.timestamp), parseTimestamp(item2.folder.timestamp)) })
            }

            "createdDateDsc" -> {
                if(keyboardItems.size > 1)
                    keyboardItems.sortWith(Comparator { item1, item2
                        ->
                        compareValues(
                            parseTimestamp(item2.folder.timestamp), parseTimestamp(item1.folder.timestamp)
                        )
                    })
            }

            "alphabeticallyAsc" -> {
                if(keyboardItems.size > 1)
                    keyboardItems.sortWith(AscendingHolderScoreComparator())
            }

            "alphabeticallyDsc" -> {
                if(keyboardItems.size > 1)
                    keyboardItems.sortWith(DescendingHolderScoreComparator())
            }
        }
    }

    /**
     * Titles are compared with String.compareTo, which is case-sensitive by character code, so
     * "Zebra" sorts before "apple"; the descending comparators swap the arguments.
     */
    class AscendingScoreComparator : Comparator<Folder> {
        override fun compare(item1: Folder, item2: Folder): Int {
            return item1.title.compareTo(item2.title)
        }
    }

    class DescendingScoreComparator : Comparator<Folder> {
        override fun compare(item1: Folder, item2: Folder): Int {
            return item2.title.compareTo(item1.title)
        }
    }
    class AscendingKeyComparator : Comparator<KeyedItem> {
        override fun compare(item1: KeyedItem, item2: KeyedItem): Int {
            return item1.title.compareTo(item2.title)
        }
    }
    class DescendingKeyComparator : Comparator<KeyedItem> {
        override fun compare(item1: KeyedItem, item2: KeyedItem): Int {
            return item2.title.compareTo(item1.title)
        }
    }
    /**
     * Compares pager items by their folder titles, which are upper-case at the top level.
     */
    class AscendingHolderScoreComparator : Comparator<ItemHolder> {
        override fun compare(item1: ItemHolder, item2: ItemHolder): Int {
            return item1.folder.title.compareTo(item2.folder.title)
        }
    }
    class DescendingHolderScoreComparator : Comparator<ItemHolder> {
        override fun compare(item1: ItemHolder, item2: ItemHolder): Int {
            return item2.folder.title.compareTo(item1.folder.title)
        }
    }


    /**
     * Timestamps are stored as text, so each comparison parses them to milliseconds.
     */
    private fun parseTimestamp(timestampString: String): Long {
        return parseDate(timestampString);
    }

    /**
     * The pattern matches the text of java.util.Date.toString(), year included. The fallback has no
     * year field, so its times fall in 1970. An unparseable string yields 0, which sorts first in
     * ascending order.
     */
    private fun parseDate(timestamp: String): Long {
        return try {
            // Locale.ENGLISH keeps day and month names parseable whatever the device language.
            val sdf = SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH)
            sdf.parse(timestamp)?.time ?: 0L
        } catch (e: Exception) {
            try {
                // The text from "GMT" onward, zone offset and year included, is dropped before the
                // second try; a string without "GMT" is kept whole.
                val timestampString: String = timestamp.split("GMT")[0].trim()
                val sdf = SimpleDateFormat("EEE MMM dd HH:mm:ss", Locale.ENGLISH)
                sdf.parse(timestampString)?.time ?: 0L
            } catch (e: Exception) {
                0L
            }
        }
    }

    /**
     * Caps lock toggle from KeyActionListener: caps goes to none, and none or single shift goes to
     * caps. Rows are rebuilt with clear = true, so the height does not change.
     */
    override fun onShiftClick(view: View?) {
        if (shiftState == ShiftState.caps) {
            shiftState = ShiftState.noneShift
        } else {
            shiftState = ShiftState.caps
        }
        updateKeyboardLayout(true)
    }

    /**
     * Single shift toggle from KeyActionListener: none goes to shift, and shift or caps goes to
     * none. onKeyPressed clears a single shift after one character.
     */
    override fun onShiftKeyClick(view: View?) {
        if (shiftState != ShiftState.caps) {
            if (shiftState == ShiftState.shift) {
                shiftState = ShiftState.noneShift
            } else {
                shiftState = ShiftState.shift
            }
        } else {
            shiftState = ShiftState.noneShift
        }
        updateKeyboardLayout(true)
    }

    /**
     * After showing the pager views, updateEmptyState may hide the pager again in favour of the
     * empty message.
     */
    private fun showKeyboardPager() {
        rootView?.findViewById<LinearLayoutCompat>(R.id.alphanumeric_keyboard_layout)?.visibility =
            View.GONE
        rootView?.findViewById<ViewPager>(R.id.viewPager)?.visibility = View.VISIBLE
        rootView?.findViewById<LinearLayoutCompat>(R.id.folders_icons_layout)?.visibility =
            View.VISIBLE
        rootView?.findViewById<LinearLayoutCompat>(R.id.keyboardControlsLayout)?.visibility =
            View.VISIBLE
        updateEmptyState()
    }

    /**
     * Builds the top-level item for phrases whose folder id is "-1", the id given to this item.
     * Random phrase folders are attached as its subfolders. With no such phrases, the item is
     * added only when random phrase folders exist. The title uses uppercase() without a locale,
     * which is locale-invariant, unlike the titles in loadFolders.
     */
    private fun addUncategorizedFolder() {
        val uncategorizedFolder = Folder()
        uncategorizedFolder.title = getString(R.string.uncategorized).uppercase()
        uncategorizedFolder.folderId = "-1"
        uncategorizedFolder.icon = "🔑"

        val phrases = dbHandler.queryPhrases(uncategorizedFolder.folderId)
        val keyboardItem = ItemHolder()
        keyboardItem.folder = uncategorizedFolder
        keyboardItem.type = ItemKind.ItemType.Folder
        // Reading count on the cursor here does not move it; moveToFirst follows only when rows
        // exist.
        if (phrases?.count == 0) {
            if (randomPhrases.isNotEmpty()) {
                keyboardItem.subfolders.addAll(randomPhrases)
                keyboardItems.add(keyboardItem)
            }
            return
        }
        phrases?.moveToFirst()
        while (phrases?.isAfterLast != true) {
            val phrase = KeyedItem()
            phrase.phraseId =
                phrases?.getString(phrases.getColumnIndex("phraseId"))
                    .toString()
            phrase.title = phrases?.getString(phrases.getColumnIndex("title"))
                .toString()
            phrase.phrase =
                phrases?.getString(phrases.getColumnIndex("phrase")).toString()
            phrase.color =
                phrases?.getString(phrases.getColumnIndex("color")).toString()
            phrase.timestamp =
                phrases?.getString(phrases.getColumnIndex("timestamp")).toString()
            keyboardItem.phrases.add(phrase)
            phrases?.moveToNext()
        }
        // Random phrase folders are attached here, whether or not the item has phrases.
        keyboardItem.subfolders.addAll(randomPhrases)
        sortPhrases(keyboardItem.phrases)
        keyboardItems.add(keyboardItem)
    }

    /**
     * Starts inserting a stored phrase. %CLIPBOARD% is replaced by the first clipboard item's
     * text, or removed when there is none. Placeholders are then found in the result, so {{...}}
     * inside pasted clipboard text also becomes a placeholder. With no placeholders the text goes
     * straight to insertText; otherwise input moves to the placeholder field and the grid is
     * shown.
     */
    private fun insertPhraseText(text: String) {
        promptPlaceholders.clear()
        currentPlaceholderIndex = 0
        var promptText = text
        
        if (promptText.contains("%CLIPBOARD%")) {
            // A missing clip or a clip with no text becomes an empty string in the replace below.
            val clipboardText = clipboardManager?.primaryClip?.getItemAt(0)?.text
            promptText = promptText.replace("%CLIPBOARD%", clipboardText?.toString() ?: "")
        }

        parsePlaceholders(promptText)

        if (promptPlaceholders.isNotEmpty()) {
            // The text with the clipboard already substituted is kept; fillNextPlaceholder
            // replaces its placeholders one at a time.
            pendingPromptPhrase = promptText
            inputTarget = MyInputMethodService.InputTarget.PLACEHOLDER

            rootView?.findViewById<AppCompatEditText>(R.id.placeholderEditText)?.apply {
                visibility = View.VISIBLE
                requestFocus()
            }

            // The hint names the placeholder with its braces, as stored by parsePlaceholders.
            rootView?.findViewById<AppCompatEditText>(R.id.placeholderEditText)?.hint =
                getString(R.string.provide_value_for) + " " + promptPlaceholders[currentPlaceholderIndex]

            val row4 = rootView?.findViewById<LinearLayoutCompat>(R.id.row4_linear_layout)
            // Each key is followed by a spacer, so the second-last child of row 4 is its last key,
            // which is relabelled here. A single placeholder gives Done at once; two give Next and
            // then Done.
            val lastButton = row4?.getChildAt(row4.childCount - 2) as AppCompatButton
            lastButton.text = getString(
                if (currentPlaceholderIndex == promptPlaceholders.size - 1) R.string.done else R.string.next
            )

            // Search is hidden so grid keys now go to the placeholder field.
            rootView?.findViewById<SearchView>(R.id.searchView)?.visibility = View.GONE
            rootView?.findViewById<RecyclerView>(R.id.searchResultRecyclerView)?.visibility = View.GONE
            showAlphanumericKeyboard()


        } else {
            insertText(promptText)
        }
    }

    /**
     * Appends text to the end of the preview, records its length for undo and moves the cursor to
     * where %CURSOR% was, or to the end when there is none. Only the first %CURSOR% sets the
     * position, but every one is removed.
     */
    private fun insertText(text: String) {
        var processedText = text
        var cursorIndex = processedText.length

        if (processedText.contains("%CURSOR%")) {
            cursorIndex = processedText.indexOf("%CURSOR%")
            processedText = processedText.replace("%CURSOR%", "")
        }

        // Adding a trailing space is on unless the preference turns it off.
        val addSpaceAfter = preferences?.getBoolean("add_space_after_inserting_phrase", true) ?: true

        val finalText = if (addSpaceAfter) "$processedText " else processedText

        requireView().findViewById<AppCompatEditText>(R.id.previewEditText).append(finalText)
        // Undo removes this many characters, the optional trailing space included.
        insertedLengths.add(finalText.length)

        // Example: "Dear %CURSOR%," becomes "Dear , " with cursor index 5; appended to a
        // 10-character field the length is 17, so the cursor goes to 17 - 7 + 5 = 15, just after
        // "Dear ".
        val editText = requireView().findViewById<AppCompatEditText>(R.id.previewEditText)
        // The index is within the inserted text, which now ends the field.
        editText.setSelection(editText.length() - finalText.length + cursorIndex)
    }



    /**
     * Adds each {{...}} match, braces included, to promptPlaceholders without clearing it first;
     * the caller clears it. The lazy match stops at the first closing braces, so "{{a}} and {{b}}"
     * gives "{{a}}" and "{{b}}", and a placeholder cannot span a line break.
     */
    private fun parsePlaceholders(text: String) {
        Regex("""\{\{(.*?)\}\}""").findAll(text).forEach {
            promptPlaceholders.add(it.value)
        }
    }

    /**
     * Called by the Next and Done keys. It puts the field's text in for the current placeholder,
     * clears the field and moves on. After the last placeholder it inserts the finished phrase and
     * restores normal alphanumeric input. It does nothing when no placeholder is pending or the
     * pending phrase is empty.
     */
    private fun fillNextPlaceholder() {
        val placeholderEditText = rootView?.findViewById<AppCompatEditText>(R.id.placeholderEditText)

        if (currentPlaceholderIndex < promptPlaceholders.size && pendingPromptPhrase.isNotEmpty()) {
            val value = placeholderEditText?.text.toString()
            // replace changes every occurrence, so with "{{name}} met {{name}}" the first value
            // fills both and the second prompt finds nothing left to replace. An empty field
            // removes the placeholder.
            pendingPromptPhrase = pendingPromptPhrase.replace(
                promptPlaceholders[currentPlaceholderIndex],
                value
            )

            // Clear the field
            placeholderEditText?.setText("")

            // The index moves on before the checks below, which decide between the next prompt and
            // insertion.
            currentPlaceholderIndex++

            if (currentPlaceholderIndex < promptPlaceholders.size) {
                // Update label text
                placeholderEditText?.hint =
                    getString(R.string.provide_value_for) + " " + promptPlaceholders[currentPlaceholderIndex]

                val row4 = rootView?.findViewById<LinearLayoutCompat>(R.id.row4_linear_layout)
                val lastButton = row4?.getChildAt(row4.childCount - 2) as AppCompatButton
                lastButton.text = getString(
                    if (currentPlaceholderIndex == promptPlaceholders.size - 1) R.string.done else R.string.next
                )

            } else {
                // The completed phrase goes through insertText, so %CURSOR% and the trailing space
                // are handled there.
                placeholderEditText?.setText("")
                insertText(pendingPromptPhrase)
                switchToAlphanumeric()
            }
        }
    }

    /**
     * Returns the text of every phrase in the folder, or an empty list when it has none.
     */
    private fun getPhraseTexts(folderId: String): ArrayList<String> {
        val phrases = ArrayList<String>()
        val phrasesCursor = dbHandler.queryPhrases(folderId)
        phrasesCursor?.moveToFirst()
        if (phrasesCursor?.count != 0) {
            while (phrasesCursor?.isAfterLast != true) {
                phrases.add(phrasesCursor?.getString(phrasesCursor.getColumnIndex("phrase")).toString())
                phrasesCursor?.moveToNext()
            }
        }
        return phrases
    }

    /**
     * With no items, the empty message replaces the pager and the delete icon is hidden; otherwise
     * the pager and delete icon show. In both cases the back icon ends up hidden.
     */
    private fun updateEmptyState() {
        val isEmpty = keyboardItems.isEmpty()
        if (isEmpty) {
            rootView?.findViewById<AppCompatTextView>(R.id.emptyKeyboardTextView)?.visibility =
                View.VISIBLE
            rootView?.findViewById<ViewPager>(R.id.viewPager)?.visibility = View.GONE
            rootView?.findViewById<AppCompatImageView>(R.id.deleteCharImageView)?.visibility =
                View.GONE
            rootView?.findViewById<AppCompatImageView>(R.id.backImageView)?.visibility =
                View.VISIBLE
            rootView?.findViewById<AppCompatImageView>(R.id.backImageView)?.visibility = View.GONE
        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.emptyKeyboardTextView)?.visibility =
                View.GONE
            rootView?.findViewById<ViewPager>(R.id.viewPager)?.visibility = View.VISIBLE
            rootView?.findViewById<AppCompatImageView>(R.id.deleteCharImageView)?.visibility =
                View.VISIBLE
            rootView?.findViewById<AppCompatImageView>(R.id.backImageView)?.visibility = View.GONE
        }
    }

    /**
     * Copies each parameter into a Bundle, cutting any key or value longer than 40 characters to
     * its first 39; a 45-character key becomes 39 characters. Every event also carries the current
     * phrase count and the pro status.
     */
    private fun logAnalytics(event: String, params: HashMap<String, String>) {
        val bundle = Bundle()
        for ((key, value) in params) {
            var bundleKey = key
            var bundleValue = value
            if (key.length > 40)
                bundleKey = key.substring(0, 39)

            if (value.length > 40)
                bundleValue = value.substring(0, 39)

            bundle.putString(bundleKey, bundleValue)
        }
        val rating = if (MyApplication.isProVersion()) "Yes, He is" else "No :("
        bundle.putString("current_phrases_count", MyApplication.getPhrasesCount().toString())
        bundle.putString("is_pro_version", rating)
        analytics.logEvent(event, bundle)
    }

    /**
     * Returns the handler that runs repeatRunnable.
     */
    fun getHandlerRef():Handler {
        return handler
    }

    /**
     * Converts dp to pixels with the fragment's display metrics; at density 2.75, 75 dp gives
     * 206.25 px.
     */
    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        )
    }

    /**
     * Starts from the metrics height, then tries getRawHeight and getRealSize through reflection;
     * the last call that succeeds sets the result, and a failing call leaves the earlier value.
     */
    private fun getScreenHeight(): Int {
        val wm = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)

        var heightPixels = metrics.heightPixels
        try {
            val mGetRawH = Display::class.java.getMethod("getRawHeight")
            heightPixels = mGetRawH.invoke(display) as Int
        } catch (ignored: Exception) {
        }

        try {
            val point = Point()
            Display::class.java.getMethod("getRealSize", Point::class.java).invoke(display, point)
            heightPixels = point.y
        } catch (ignored: Exception) {
        }

        return heightPixels
    }

    /**
     * Removes count characters from the end of the field chosen by inputTarget, not at the cursor.
     * A count equal to or above the length empties the field; an empty field is left alone. Search
     * deletions also refilter the results. Example: undo with count 6 on "Hi Hello " leaves "Hi ".
     */
    private fun deleteChars(count: Int = 1) {
        val currentText: String
        when (inputTarget) {
            MyInputMethodService.InputTarget.SEARCH -> {
                val current = rootView?.findViewById<SearchView>(R.id.searchView)?.query.toString()
                if (current.isNotEmpty()) {
                    val newText = if (count < current.length) current.dropLast(count) else ""
                    rootView?.findViewById<SearchView>(R.id.searchView)?.setQuery(newText, true)
                    filterPhrases(newText)
                }
            }
            MyInputMethodService.InputTarget.PLACEHOLDER -> {
                val current = rootView?.findViewById<AppCompatEditText>(R.id.placeholderEditText)?.text.toString()
                if (current.isNotEmpty()) {
                    val newText = if (count < current.length) current.dropLast(count) else ""
                    rootView?.findViewById<AppCompatEditText>(R.id.placeholderEditText)?.setText(newText)
                }
            }
            else -> {
                // The preview is replaced through setText rather than edited in place.
                currentText = requireView().findViewById<AppCompatEditText>(R.id.previewEditText).text.toString()

                if (currentText.isEmpty()) {
                    requireView().findViewById<AppCompatEditText>(R.id.previewEditText).append("")
                    return
                }
                if (count <= currentText.length) {
                    requireView().findViewById<AppCompatEditText>(R.id.previewEditText).setText(currentText.dropLast(count))
                } else {
                    requireView().findViewById<AppCompatEditText>(R.id.previewEditText).setText("")
                }
            }
        }
    }

    /**
     * Does nothing unless haptic_feedback is on. From API 27 the given view gives key-style
     * feedback even when system touch feedback is off; older versions vibrate for 200 ms, even
     * when the view is null.
     */
    private fun performHaptic(v: View?) {
        if (isHapticEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                v?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
            } else
                vibrate()
        }
    }

    /**
     * From API 26 the vibration is a one-shot effect at the default amplitude; older versions use
     * the duration-only call.
     */
    private fun vibrate() {
        val duration = 200L
        val vibrator = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(duration)
        }
    }

    /**
     * Haptics are off when the preference is unset or preferences are missing.
     */
    private fun isHapticEnabled(): Boolean {
        val useHaptic = preferences?.getBoolean("haptic_feedback", false) ?: false
        return useHaptic
    }

    /**
     * The grid's mode button: it shrinks the grid by 75 dp, ends any search or placeholder input,
     * and flips the mode, which shows the pager when leaving the grid.
     */
    private fun toggleAlphanumericLayout(view: View?) {
        rootView?.findViewById<LinearLayoutCompat>(R.id.alphanumeric_keyboard_layout)?.layoutParams?.let {
            it.height = it.height - dpToPx(75f).toInt()
        }
        rootView?.findViewById<LinearLayoutCompat>(R.id.alphanumeric_keyboard_layout)
            ?.requestLayout()
        inputTarget = MyInputMethodService.InputTarget.ALPHANUMERIC
        toggleKeyboardMode()
    }

    /**
     * Keeps phrases whose title contains the query, ignoring case; the phrase text itself is not
     * searched. An empty query matches every phrase. When nothing matches, the list is hidden and
     * keeps its previous items.
     */
    private fun filterPhrases(query: String) {
        val filteredPhrases = ArrayList<KeyedItem>()

        // Both title and query are lower-cased with the default locale before the contains test.
        for (phrase in allPhrases) {
            if (phrase.title.lowercase(Locale.getDefault())
                    .contains(query.lowercase(Locale.getDefault()))
            ) {
                filteredPhrases.add(phrase)
            }
        }

        if (filteredPhrases.isNotEmpty()) {
            rootView?.findViewById<RecyclerView>(R.id.searchResultRecyclerView)?.visibility =
                View.VISIBLE
            rootView?.findViewById<AppCompatTextView>(R.id.noMatchedPhrasesTextView)?.visibility =
                View.GONE
            searchResultAdapter.updateItems(filteredPhrases)
        } else {
            rootView?.findViewById<RecyclerView>(R.id.searchResultRecyclerView)?.visibility =
                View.GONE
            rootView?.findViewById<AppCompatTextView>(R.id.noMatchedPhrasesTextView)?.visibility =
                View.VISIBLE
        }
    }

    /**
     * Reloads every phrase from the database into allPhrases and gives the results list a new
     * adapter and a horizontal layout manager.
     */
    private fun loadSearchResults() {
        allPhrases.clear()
        val phrases = dbHandler.queryAllPhrases()
        phrases?.moveToFirst()
        if (phrases?.count != 0) {
            while (phrases?.isAfterLast != true) {
                val phrase = KeyedItem()
                phrase.phraseId = phrases?.getString(phrases.getColumnIndex("phraseId")).toString()
                phrase.title =
                    phrases?.getString(phrases.getColumnIndex("title")).toString()
                phrase.phrase =
                    phrases?.getString(phrases.getColumnIndex("phrase")).toString()
                phrase.color =
                    phrases?.getString(phrases.getColumnIndex("color")).toString()
                phrase.timestamp =
                    phrases?.getString(phrases.getColumnIndex("timestamp"))
                            .toString()

                allPhrases.add(phrase)
                phrases?.moveToNext()
            }
        }

        // The adapter gets the allPhrases list itself, which the next call clears and refills.
        searchResultAdapter = SearchResultAdapter(allPhrases, this)
        rootView?.findViewById<RecyclerView>(R.id.searchResultRecyclerView)?.adapter =
            searchResultAdapter
        rootView?.findViewById<RecyclerView>(R.id.searchResultRecyclerView)?.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
    }

    /**
     * One deletion with sound and haptic; the haptic uses the pager's delete icon even when the
     * grid's key was pressed.
     */
    private fun deleteLastChar(dictionary: Boolean = false) {
        keyAction(KeyAction.DELETE_KEY, dictionary)
        performHaptic(rootView?.findViewById<AppCompatImageView>(R.id.deleteCharImageView))
        deleteChars()
    }

    private fun onDismissAlphaKeyboardClick(v: View?) {
        switchToAlphanumeric()
    }

    /**
     * A tap only gives feedback; the long press does the switching.
     */
    private fun onSwitchClick(v: View?) {
        keyAction(KeyAction.STANDARD_KEY)
        performHaptic(rootView?.findViewById(R.id.switchKeyboardImageView))
    }

    /**
     * Returning true consumes the long press, so no click follows on release.
     */
    private fun onSwitchLongClick(v: View?): Boolean {
        keyAction(KeyAction.STANDARD_KEY)
        performHaptic(rootView?.findViewById(R.id.switchKeyboardImageView))
        val imeManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imeManager.showInputMethodPicker()
        return true
    }

    private fun onBackClicked(v: View?) {
        navigateBack()
    }

    /**
     * The pager bar's space key writes to the preview field whatever inputTarget is, and records
     * one character for undo, unlike the grid's space key.
     */
    private fun onSpaceClick(v: View?) {
        keyAction(KeyAction.SPACE_KEY)
        performHaptic(rootView?.findViewById(R.id.spaceButton))
        requireView().findViewById<AppCompatEditText>(R.id.previewEditText).append(" ")
        insertedLengths.add(1)
    }

    /**
     * Switches input to search, shows and expands the search view and flips the mode, so from the
     * pager the grid appears and its keys type into the query.
     */
    private fun onSearchClick(v: View?) {
        inputTarget = MyInputMethodService.InputTarget.SEARCH
        rootView?.findViewById<SearchView>(R.id.searchView)?.visibility = View.VISIBLE
        rootView?.findViewById<RecyclerView>(R.id.searchResultRecyclerView)?.visibility =
            View.VISIBLE
        rootView?.findViewById<SearchView>(R.id.searchView)?.onActionViewExpanded()
        toggleKeyboardMode()
    }

    /**
     * Closing search only clears the query; input stays on search until the mode button or dismiss
     * resets it.
     */
    private fun onSearchClose(v: View?) {
        onClearSearchClick()
    }

    /**
     * Like onSpaceClick, this writes to the preview field and records one character for undo.
     */
    private fun onReturnKeyClick(v: View?) {
        keyAction(KeyAction.RETURN_KEY)
        performHaptic(rootView?.findViewById<AppCompatImageView>(R.id.returnKeyImageView))
        requireView().findViewById<AppCompatEditText>(R.id.previewEditText).append("\n")
        insertedLengths.add(1)
    }

    /**
     * Resets the grid to 380 dp, which undoes any earlier height changes, hides search, results
     * and the placeholder field, and returns input to alphanumeric. The mode becomes lb, so
     * updateKeyboardVisibility shows the folder pager.
     */
    private fun switchToAlphanumeric() {
        rootView?.findViewById<LinearLayoutCompat>(R.id.alphanumeric_keyboard_layout)?.layoutParams?.height =
            dpToPx(380f).toInt()
        rootView?.findViewById<SearchView>(R.id.searchView)?.visibility = View.GONE
        rootView?.findViewById<RecyclerView>(R.id.searchResultRecyclerView)?.visibility = View.GONE
        rootView?.findViewById<AppCompatEditText>(R.id.placeholderEditText)?.visibility = View.GONE
        inputTarget = MyInputMethodService.InputTarget.ALPHANUMERIC
        keyboardMode = KeyboardMode.lb
        // The last key of row 4, the one relabelled Next or Done, gets its return label back.
        val row4 = rootView?.findViewById<LinearLayoutCompat>(R.id.row4_linear_layout)
        val enterButton = row4?.getChildAt(row4.childCount - 2) as AppCompatButton
        enterButton.text = "⏎"
        updateKeyboardVisibility()
    }
}
