/*
 * Builds and drives an on-screen keyboard inside KeyboardPreviewFragment as top-level functions
 * that read and write the fragment's mode, shift state, placeholder index and views.
 * updateKeyboardHeight is the rebuild entry point: it empties the five row layouts with clearRows,
 * resizes the key container, then calls refreshKeys, which asks KeyRowProvider for rows; addRow
 * then fills each row with buttons from createButton. Key presses reach onKeyClicked either
 * directly or through findNearestKey, which picks the key closest to a touch on the container.
 * onKeyClicked types into the message, search or placeholder field, switches layouts, or hands the
 * Next/Done key to advanceValueEntry. showCallout and hideCallout share the fragment's popup and
 * handler to briefly show the pressed key's label.
 */
package app.preview

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.Space
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import app.backup.DoubleClickDetector
import app.backup.KeyboardSettings
import app.ids.ViewIds
import app.keyboard.ui.KeyMetrics
import app.keyboard.ui.KeyRowProvider
import app.keyboard.ui.KeyboardMode
import app.keyboard.ui.ShiftState
import app.model.PhraseItem
import app.model.Workspace
import com.dralanor.lazyboard.Keyboard.MyInputMethodService
import com.dralanor.lazyboard.R

/**
 * Only adds views, so callers must empty the rows first, as updateKeyboardHeight does through
 * clearRows; calling it twice leaves every key twice. Row n of the provider's list goes to the nth
 * row layout. A list with fewer than five rows therefore leaves the bottom row empty, and the step
 * at the end hides it.
 */
fun refreshKeys(fragment: KeyboardPreviewFragment) {
    val keyboardLayout: ArrayList<ArrayList<String>>

    // Only the alphabetic rows depend on the shift state; every other mode is looked up by its
    // KeyboardMode instead.
    if (fragment.keyboardMode == KeyboardMode.alphabetic) {
        keyboardLayout = KeyRowProvider.alphabeticRows(
            KeyboardSettings(fragment.requireContext()).SettingsActions().getKeyboardLanguage(),
            fragment.shiftState
        )
        for ((index, row) in keyboardLayout.withIndex()) {
            addRow(fragment, row, index)
        }
    } else {
        keyboardLayout = KeyRowProvider.rowsForLayout(
            KeyboardSettings(fragment.requireContext()).SettingsActions().getKeyboardLanguage(),
            fragment.keyboardMode
        )
        for ((index, row) in keyboardLayout.withIndex()) {
            addRow(fragment, row, index)
        }
    }

    // Hide the bottom row when it holds no keys
    val bottomRow =
        fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.bottomRow)
    // A missing bottomRow gives null here, which is not 0, so the else branch runs and its own
    // safe call does nothing.
    if (bottomRow?.childCount == 0) {
        fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.bottomRow)?.visibility = View.GONE
    } else {
        fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.bottomRow)?.visibility = View.VISIBLE
    }
}

/**
 * Every key is followed by a Space at least 10 px wide, the last key included, so each row built
 * here alternates button and gap and ends with a gap. advanceValueEntry relies on this when it
 * reads childCount - 2. An index outside 0 to 4 matches no branch, and its keys are built but
 * never attached.
 */
fun addRow(
    fragment: KeyboardPreviewFragment,
    letters: ArrayList<String>,
    index: Int,
) {
    // Every key in the row starts from the same default width; createButton may still replace it
    // with a width class for space, wide, medium or narrow keys.
    val keyWidth = KeyMetrics.defaultWidth()
    for (letter in letters) {
        val button = createButton(fragment, keyWidth, letter, index)
        val gap = Space(fragment.requireContext())
        gap.minimumWidth = 10 // Gap between keys
        when (index) {
            0 -> {
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.firstRow)?.addView(button)
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.firstRow)?.addView(gap)
            }

            1 -> {
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.secondRow)?.addView(button)
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.secondRow)?.addView(gap)
            }

            2 -> {
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.thirdRow)?.addView(button)
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.thirdRow)?.addView(gap)
            }

            3 -> {
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.fourthRow)?.addView(button)
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.fourthRow)?.addView(gap)
            }

            4 -> {
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.bottomRow)?.addView(button)
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.bottomRow)?.addView(gap)
            }
        }
    }
}

/**
 * view must be a non-null AppCompatButton, or the cast below throws; it is the key whose click
 * listener this is.
 */
private fun onKeyClicked(fragment: KeyboardPreviewFragment, view: View?) {
    fragment.performKeyHaptic(view)
    val button = view as AppCompatButton
    // Next and Done labels appear on the return key only in placeholder mode, as set by
    // createButton, so a press on them advances to the next placeholder instead of typing.
    if (button.text != fragment.getString(R.string.next) && button.text != fragment.getString(R.string.done)) {
        // In search mode, return inserts the first filtered result as a one-phrase Workspace and
        // does nothing when there are no results. In alphanumeric mode it adds a newline. In any
        // other mode it does nothing.
        if (button.text == "\u23ce") {
            if (fragment.inputMode == MyInputMethodService.InputMode.SEARCH) {
                if (fragment.searchResultAdapter.filteredItems.isNotEmpty()) {
                    val phrase = Workspace()
                    phrase.type = PhraseItem.Kind.Phrase
                    phrase.phrases.add(fragment.searchResultAdapter.filteredItems.first())
                    fragment.insertItemPhrase(phrase)
                }
            } else if (fragment.inputMode == MyInputMethodService.InputMode.ALPHANUMERIC) {
                fragment.requireView().findViewById<AppCompatEditText>(ViewIds.messageInput).append("\n")
                KeyboardSettings(fragment.requireContext()).SettingsActions()
                    .playKeySound(MyInputMethodService.KeyType.RETURN_KEY, true)
            }
        } else {
            // Whether the container height stays as it is when the keys are rebuilt
            var keepHeight = true
            if (button.text != "?123") {
                // ABC and =\< switch layout and rebuild at once without typing anything. ABC grows
                // the container by 75 px through updateKeyboardHeight's default keepHeight of
                // false, while symbolKeys leaves the height unchanged.
                if (button.text == "ABC") {
                    KeyboardSettings(fragment.requireContext()).SettingsActions()
                        .playKeySound(MyInputMethodService.KeyType.STANDARD_KEY, true)
                    fragment.keyboardMode = KeyboardMode.alphabetic
                    updateKeyboardHeight(fragment)
                    return
                }
                if (button.text == "=\\<") {
                    KeyboardSettings(fragment.requireContext()).SettingsActions()
                        .playKeySound(MyInputMethodService.KeyType.STANDARD_KEY, true)
                    fragment.keyboardMode = KeyboardMode.symbolKeys
                    updateKeyboardHeight(fragment)
                    return
                }
                // Space plays its own sound and shows no callout. Any other typed key shows the
                // callout only while the popup_visibility preference is on, which it is by
                // default.
                if (KeyMetrics.isSpaceKey(button.text.toString())) {
                    KeyboardSettings(fragment.requireContext()).SettingsActions()
                        .playKeySound(MyInputMethodService.KeyType.SPACE_KEY, true)
                } else {
                    KeyboardSettings(fragment.requireContext()).SettingsActions()
                        .playKeySound(MyInputMethodService.KeyType.STANDARD_KEY, true)
                    if (KeyboardSettings(fragment.requireContext()).SettingsActions().getBooleanPreference("popup_visibility", true)) {
                        showCallout(fragment, button)
                    }
                }
                // The space key types a single space character, while other keys type their label
                // as shown, so shifted letters arrive in the case the button displays.
                val keyText: CharSequence =
                    if (KeyMetrics.isSpaceKey(button.text.toString())) " " else button.text
                if (fragment.inputMode == MyInputMethodService.InputMode.SEARCH) {
                    val query =
                        "${fragment.rootView?.findViewById<SearchView>(ViewIds.searchView)?.query}$keyText"
                    // Passing true submits the query, and filterPhrases then filters with the same
                    // text.
                    fragment.rootView?.findViewById<SearchView>(ViewIds.searchView)?.setQuery(query, true)
                    fragment.filterPhrases(query)
                } else if (fragment.inputMode == MyInputMethodService.InputMode.PLACEHOLDER) {
                    val value =
                        "${fragment.rootView?.findViewById<AppCompatEditText>(ViewIds.placeholderInput)?.text}$keyText"
                    fragment.rootView?.findViewById<AppCompatEditText>(ViewIds.placeholderInput)?.setText(value)
                } else {
                    fragment.requireView().findViewById<AppCompatEditText>(ViewIds.messageInput).append(keyText)
                }
                // Shift is one-shot: after one typed key it drops back to noneShift, and the keys
                // are rebuilt with keepHeight still true, so the labels change case but the height
                // does not. Any other shift state returns here without a rebuild.
                if (fragment.shiftState != ShiftState.shift) {
                    return
                }
                fragment.shiftState = ShiftState.noneShift
            } else {
                KeyboardSettings(fragment.requireContext()).SettingsActions()
                    .playKeySound(MyInputMethodService.KeyType.STANDARD_KEY, true)
                // Entering numbers from symbolKeys keeps the height, because symbolKeys never
                // changed it. From alphabetic, keepHeight becomes false and the container shrinks
                // by 75 px.
                keepHeight = fragment.keyboardMode == KeyboardMode.symbolKeys
                fragment.keyboardMode = KeyboardMode.numbers
            }
            // Reached after ?123, or after a shifted key has reset shift.
            updateKeyboardHeight(fragment, keepHeight)
        }
    } else {
        advanceValueEntry(fragment)
    }
}

/**
 * Builds one key: its size comes from the label, its text from the fragment's state, and its
 * colours and listener from the label. index is the row number and matters only for the symbolKeys
 * width adjustment.
 */
fun createButton(
    fragment: KeyboardPreviewFragment,
    keyWidth: Int,
    letter: String,
    index: Int,
): AppCompatButton {
    var buttonWidth = keyWidth
    val button = AppCompatButton(fragment.requireContext())
    button.isAllCaps = false

    // In the third symbol row, ?123 is 25 px wider than keyWidth and every other key is 5 px
    // narrower; with keyWidth 90 that gives 115 and 85. These widths apply only if the label falls
    // into none of the KeyMetrics classes below, where the first match decides the width in the
    // order space, wide, medium, narrow.
    if (fragment.keyboardMode == KeyboardMode.symbolKeys && index == 2) {
        if (letter == "?123") {
            buttonWidth += 25
        } else {
            buttonWidth -= 5
        }
    }

    val layoutParams = when {
        KeyMetrics.isSpaceKey(letter) -> LinearLayout.LayoutParams(
            KeyMetrics.spaceKeyWidth(),
            KeyMetrics.keyHeight()
        )

        KeyMetrics.isWideKey(letter) -> LinearLayout.LayoutParams(
            KeyMetrics.wideKeyWidth(),
            KeyMetrics.keyHeight()
        )

        KeyMetrics.isMediumKey(letter) -> LinearLayout.LayoutParams(
            KeyMetrics.mediumKeyWidth(),
            KeyMetrics.keyHeight()
        )

        KeyMetrics.isNarrowKey(letter) -> LinearLayout.LayoutParams(
            KeyMetrics.narrowKeyWidth(),
            KeyMetrics.keyHeight()
        )

        else -> LinearLayout.LayoutParams(
            buttonWidth,
            KeyMetrics.keyHeight()
        )
    }

    button.layoutParams = layoutParams

    // Set button text
    if (letter == "⇧") {
        // The shift key shows shiftLabel(), and the listener choice below compares against that
        // same label, which is how the shift key gets the DoubleClickDetector.
        button.text = fragment.shiftLabel()
    } else if (fragment.inputMode == MyInputMethodService.InputMode.PLACEHOLDER && letter == "⏎") {
        // With three placeholders, index 2 shows Done and indexes 0 and 1 show Next; onKeyClicked
        // sends both labels to advanceValueEntry.
        button.text = fragment.getString(
            if (fragment.placeholderIndex == fragment.placeholders.size - 1) R.string.done
            else R.string.next
        )
    } else {
        button.text = letter
    }

    button.textAlignment = View.TEXT_ALIGNMENT_CENTER
    button.gravity = Gravity.CENTER

    button.textSize = 20f

    button.isClickable = true
    button.isFocusable = true

    button.setBackgroundResource(R.drawable.default_button_selector)

    // Set the text color
    if (KeyMetrics.isActionKey(letter)) {
        // Action keys get fixed colours instead of the settings tint. Return gets its own multiply
        // filter and white text, and other action keys get a different filter with black text.
        // Each filter is applied to the background drawable loaded from the shared selector
        // resource.
        button.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.black))
        if (letter == "⏎") {
            button.background.setColorFilter(
                PorterDuffColorFilter(Color.parseColor("#2656C7"), PorterDuff.Mode.MULTIPLY)
            )
            button.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.white))
        } else {
            button.background.setColorFilter(
                PorterDuffColorFilter(Color.parseColor("#E1E3E0"), PorterDuff.Mode.MULTIPLY)
            )
        }
    } else {
        KeyboardSettings(fragment.requireContext()).SettingsActions().tintButton(button)
    }

    if (button.text == "\u232B") {
        // Backspace uses a raw touch listener so that holding it repeats: one delete on press,
        // then repeatTask after 100 ms until release or a cancelled touch. Returning true consumes
        // the touch, so no click is fired and the container's nearest-key handler never sees it.
        button.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Initial backspace key press
                fragment.performDelete(isAlpha = true)
                // Start the repeated task
                fragment.handler.postDelayed(fragment.repeatTask, 100)
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                // Stop key press
                fragment.handler.removeCallbacks(fragment.repeatTask)
            }
            true
        }
    } else {
        // The listener is chosen from the label set above. Every key except backspace and shift
        // goes through onKeyClicked, including the Next/Done return key in placeholder mode.
        button.setOnClickListener(
            if (button.text == fragment.shiftLabel()) {
                DoubleClickDetector(fragment, 200)
            } else {
                View.OnClickListener { view -> onKeyClicked(fragment, view) }
            }
        )
    }

    return button
}

/**
 * Catches touches that land on the container rather than on a key, such as in the gaps, because a
 * button that handles a touch keeps it from the container's own listener. Returning false leaves
 * the event unconsumed, so later events of that gesture are not delivered here; only ACTION_DOWN
 * is acted on anyway.
 */
@SuppressLint("ClickableViewAccessibility")
fun setupAlphanumericTouch(fragment: KeyboardPreviewFragment) {
    // Attach touch listener to the keyboard layout
    fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.setOnTouchListener(
        fun(_: View, event: MotionEvent): Boolean {
            findNearestKey(fragment, event)
            return false
        }
    )
}

fun findNearestKey(fragment: KeyboardPreviewFragment, event: MotionEvent) {
    val rows =
        arrayListOf(
            fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.firstRow),
            fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.secondRow),
            fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.thirdRow),
            fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.fourthRow),
            fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.bottomRow)
        )

    if (event.action == MotionEvent.ACTION_DOWN) {
        val touchX = event.x
        val touchY = event.y
        var closestKey: View? = null
        var closestDistance = Float.MAX_VALUE

        // Rows are scanned top to bottom and keys left to right. A key wins only with a strictly
        // smaller distance, so on a tie the earlier key stays. Only AppCompatButton children
        // count, which skips the Space gaps.
        for (row in rows) {
            if (row != null) {
                for (index in 0 until row.childCount) {
                    val key = row.getChildAt(index)
                    if (key is AppCompatButton) {
                        // Calculate center position based on row and key positions
                        val keyCenterX = key.x + key.width / 2
                        // Key positions are relative to their row, so the row's own y is added to
                        // bring the centre into the container's coordinates, where the touch is
                        // measured. For example, a row at y 150 holding a key at y 0 that is 100
                        // px high gives a centre y of 200.
                        val keyCenterY = row.y + key.y + key.height / 2
                        Log.d("1", "center y + $keyCenterY")

                        val distance = Math.sqrt(
                            Math.pow(
                                (touchX - keyCenterX).toDouble(),
                                2.0
                            ) + Math.pow((touchY - keyCenterY).toDouble(), 2.0)
                        )
                        if (distance < closestDistance) {
                            closestDistance = distance.toFloat()
                            closestKey = key
                        }
                    }
                }
            }
        }

        // Simulate a click on the closest key: backspace deletes once, shift and the other keys get
        // their own click listener.
        if ((closestKey as? AppCompatButton)?.text == "\u232B") fragment.performDelete(isAlpha = true) else closestKey?.performClick()
    }
}

/** Advance the placeholder input flow and update button text */
fun advanceValueEntry(fragment: KeyboardPreviewFragment) {
    // Input that holds the value for the current placeholder
    val editText = fragment.rootView?.findViewById<AppCompatEditText>(ViewIds.placeholderInput)

    // Nothing happens once every placeholder is filled or when previewText is empty.
    // String.replace swaps every occurrence of the current placeholder with the typed value, so a
    // placeholder used twice is filled in both places. With two placeholders, the first press
    // fills index 0, moves to 1 and relabels return to Done; the second press fills index 1,
    // reaches 2 and hands previewText to insertPhrase.
    if (fragment.placeholderIndex < fragment.placeholders.size && fragment.previewText.isNotEmpty()) {
        fragment.previewText = fragment.previewText.replace(
            fragment.placeholders[fragment.placeholderIndex],
            editText?.text.toString()
        )
        editText?.setText("")
        fragment.placeholderIndex++
        if (fragment.placeholderIndex < fragment.placeholders.size) {
            editText?.hint =
                "${fragment.getString(R.string.provide_value_for)} ${fragment.placeholders[fragment.placeholderIndex]}"
            // The return key sits second to last in the bottom row
            val childBtn =
                fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.bottomRow)?.getChildAt(
                    (fragment.rootView?.findViewById<LinearLayoutCompat>(
                        ViewIds.bottomRow
                    )?.childCount ?: 0) - 2
                )
            // childCount - 2 skips the trailing gap that addRow adds after the last key. If the
            // row is too short, getChildAt returns null, which fails the type check and leaves the
            // label unchanged.
            when {
                childBtn !is AppCompatButton -> {
                }

                fragment.placeholderIndex == fragment.placeholders.size - 1 -> childBtn.text =
                    fragment.getString(R.string.done)

                else -> childBtn.text = fragment.getString(R.string.next)
            }
        } else {
            // After the last placeholder, the filled text goes to insertPhrase and search mode is
            // left.
            editText?.setText("")
            fragment.insertPhrase(fragment.previewText)
            fragment.exitSearchMode()
        }
    }
}

/**
 * When keepHeight is true, the height is left alone. Otherwise entering alphabetic adds 75 px
 * and entering numbers removes 75 px; symbolKeys never changes it. Example: alphabetic, then ?123
 * (-75), then =\< (0), then ?123 (kept), then ABC (+75) ends at the starting height. The container
 * needs a fixed pixel height, since adding to MATCH_PARENT or WRAP_CONTENT gives a meaningless
 * value.
 */
fun updateKeyboardHeight(fragment: KeyboardPreviewFragment, keepHeight: Boolean = false) {
    // Clearing first is required because refreshKeys only appends. The height change happens
    // between clearing and rebuilding.
    clearRows(fragment)

    // Grow or shrink the key container when the number row comes or goes
    if (fragment.keyboardMode == KeyboardMode.alphabetic) {
        if (!keepHeight) {
            fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.layoutParams?.let { params ->
                params.height = fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.layoutParams?.height?.plus(75)!!
            }
            fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.requestLayout()
        }
    } else if (fragment.keyboardMode == KeyboardMode.numbers) {
        if (!keepHeight) {
            fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.layoutParams?.let { params ->
                params.height = fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.layoutParams?.height?.minus(75)!!
            }
        }

        // In numbers mode requestLayout runs even when the height is kept, while alphabetic
        // requests layout only after a change.
        fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.requestLayout()
    }

    refreshKeys(fragment)
}

/**
 * Removes keys and gaps alike from all five rows. A row view that is not found is skipped by the
 * safe call.
 */
fun clearRows(fragment: KeyboardPreviewFragment) {
    fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.firstRow)?.removeAllViews()
    fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.secondRow)?.removeAllViews()
    fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.thirdRow)?.removeAllViews()
    fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.fourthRow)?.removeAllViews()
    fragment.rootView?.findViewById<LinearLayoutCompat>(ViewIds.bottomRow)?.removeAllViews()
}

// Method to show the callout
private fun showCallout(fragment: KeyboardPreviewFragment, button: AppCompatButton) {
    // The callout is placed in screen coordinates, a quarter of the key's width to its left and
    // one key height above it. For example, a 100 by 120 key at screen 300, 900 puts the callout
    // at 275, 780.
    val location = IntArray(2)
    button.getLocationOnScreen(location)
    val x = location[0] - button.width / 4
    val y = location[1] - button.height

    // Tint the callout background
    fragment
        .popupView?.findViewById<LinearLayoutCompat>(ViewIds.calloutBackground)
        ?.background
        ?.setColorFilter(
            KeyboardSettings(fragment.requireContext()).SettingsActions().buildColorFilter()
        )
    fragment.popupView?.findViewById<AppCompatTextView>(ViewIds.calloutText)?.setTextColor(button.currentTextColor)
    fragment.popupView?.findViewById<AppCompatTextView>(ViewIds.calloutText)?.text = button.text
    // Set before showAtLocation, because a PopupWindow applies this flag when it is shown. The
    // callout then takes no touches, so it does not block keys beneath it.
    fragment.popupWindow?.isTouchable = false

    // Show the popup window at the calculated location; one still up for an earlier key moves here
    fragment.popupWindow?.dismiss()
    fragment.popupWindow?.showAtLocation(button, Gravity.NO_GRAVITY, x, y)

    // Dismiss the popup after a short delay
    fragment.handler.removeCallbacksAndMessages(fragment.popupView)
    // popupView is the token for both this post and the removeCallbacksAndMessages call above.
    // Only pending callout dismissals are cancelled, not the backspace repeatTask posted on the
    // same handler.
    HandlerCompat.postDelayed(fragment.handler, {
        // Each press replaces the earlier key's pending dismiss with its own, 200 ms later on the
        // main thread.
        hideCallout(fragment)
    }, fragment.popupView, 200)
}


// Method to hide the callout
private fun hideCallout(fragment: KeyboardPreviewFragment) {
    // PopupWindow.dismiss returns early when the popup is not showing, so the delayed call needs
    // no check.
    fragment.popupWindow?.dismiss()
}
