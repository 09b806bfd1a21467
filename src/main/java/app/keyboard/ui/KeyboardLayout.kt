/*
 * Builds the five on-screen key rows and routes key presses. refreshKeyboard clears the row
 * containers, changes the keys container height by 60 dp according to the mode, then calls
 * populateRows. populateRows picks rows by mode and language, and addRowButtons turns each label
 * into a button from createButton. createButton sizes, labels and tints each key, wires backspace
 * to a press-and-hold touch listener, and sends other keys to handleKeyClick or, for shift, to a
 * DoubleClickDetector. handleKeyClick switches modes, runs the enter action, advances form fields,
 * or appends text to the search query, the placeholder field or the editor. Touches that land on
 * the keys container are passed to the key whose center is nearest.
 */
package app.keyboard.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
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

import ids.ViewIds

import com.dralanor.lazyboard.Keyboard.MyInputMethodService
import com.dralanor.lazyboard.Keyboard.MyInputMethodService.InputMode
import com.dralanor.lazyboard.Keyboard.MyInputMethodService.KeyType
import com.dralanor.lazyboard.R

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Rebuilds the main keyboard UI from the current configuration.
 */
fun MyInputMethodService.populateRows() {
    // Only the alphabetic rows depend on shiftState(). The numbers and symbol layouts come from
    // rowsForLayout, keyed by mode, and both paths use the saved keyboard language.
    val layout =  if (keyboardMode() == KeyboardMode.alphabetic) {
                    KeyRowProvider.alphabeticRows(KeyboardSettings(this).SettingsActions().getKeyboardLanguage(), shiftState())
                } else {
                      KeyRowProvider.rowsForLayout(KeyboardSettings(this).SettingsActions().getKeyboardLanguage(), keyboardMode())
                }

    // The row index picks the target container. addRowButtons maps indices 0 to 4 to the five
    // rows, so any sixth or later row is built but never attached.
    layout.forEachIndexed { rowIndex, row ->
        addRowButtons(row, rowIndex)
    }

    // If keyboardView() is null, the comparison is null == 0, which is false, so it counts as not
    // empty. The visible branch then does nothing on the null view. A fifth row that was hidden by
    // an earlier layout becomes visible again once it has children.
    val isFifthRowEmpty = keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.fifthRow)?.childCount == 0

    if (isFifthRowEmpty) {
        keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.fifthRow)?.setVisibility(View.GONE)
    } else {
        keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.fifthRow)?.setVisibility(View.VISIBLE)
    }

}

/**
 * Each label adds a button and then a Space with a minimum width of 10 px. A row of n labels
 * therefore holds 2n children, and the last child is a Space, which advanceFormField relies on.
 * For example, with three labels the children are button, space, button, space, button, space, and
 * childCount - 2 = 4 is the last button.
 */
fun  MyInputMethodService.addRowButtons(row: ArrayList<String>, rowIndex: Int) {
    // The default width is computed once per row and used as the base width. createButton may
    // widen, narrow or replace it for each label.
    val standardWidth = KeyMetrics.defaultWidth()

    row.forEach { buttonLabel ->
        val button: AppCompatButton = createButton(standardWidth, buttonLabel, rowIndex)
        val space = Space(this)
        space.minimumWidth = 10

        val container = when (rowIndex) {
            0 -> keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.firstRow)
            1 -> keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.secondRow)
            2 -> keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.thirdRow)
            3 -> keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.fourthRow)
            4 -> keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.fifthRow)
            else -> null
        }

        container?.addView(button)
        container?.addView(space)
    }
}

/**
 * Handle a click on a virtual keyboard button.
 */
private fun MyInputMethodService.handleKeyClick(view: View?) {
    KeyboardSettings(this).SettingsActions().performHaptic(view)
    // The cast holds because handleKeyClick is only attached in createButton, to AppCompatButtons.
    // The next/done check runs first because in placeholder mode createButton gives the enter key
    // one of those labels, and that key must advance the form instead of running the editor's
    // enter action.
    val keyText = (view as AppCompatButton).text

    val isPlaceholderButton = keyText == getString(R.string.next) || keyText == getString(R.string.done)
    if (isPlaceholderButton) {
        advanceFormField()
        return
    }

    // Return
    if(keyText == "⏎" || keyText.length == 0) {
        // This is reached for ⏎ or for an empty label. Outside placeholder mode, createButton
        // blanks the enter key's text and sets an icon, so an empty label means the enter key.
        performEnterAction(this)
        return
    }

    if (keyText == "?123") {
        KeyboardSettings(this).SettingsActions().playKeySound(KeyType.STANDARD_KEY, true)
        // refreshKeyboard leaves the height unchanged for symbolKeys, so symbols share the numbers
        // height. Coming from symbols, keepHeight is true and the 60 dp cut is skipped. Coming
        // from letters, the height drops by 60 dp.
        val wasSymbolMode = keyboardMode() == KeyboardMode.symbolKeys
        setKeyboardMode(KeyboardMode.numbers)
        refreshKeyboard(wasSymbolMode)
        return
    }

    if (keyText == "ABC") {
        KeyboardSettings(this).SettingsActions().playKeySound(KeyType.STANDARD_KEY, true)
        // Without keepHeight, refreshKeyboard adds 60 dp here, which undoes the cut made when
        // leaving letters for the numbers or symbol layouts.
        setKeyboardMode(KeyboardMode.alphabetic)
        refreshKeyboard()
        return
    }

    if (keyText == "=\\<") {
        KeyboardSettings(this).SettingsActions().playKeySound(KeyType.STANDARD_KEY, true)
        // symbolKeys has no height branch in refreshKeyboard, so this switch only rebuilds the
        // rows.
        setKeyboardMode(KeyboardMode.symbolKeys)
        refreshKeyboard()
        return
    }

    // ===== Character/space insertion =====

    var insertText = keyText
    // Whatever the space key's label is, it inserts a single space and plays the space sound. Only
    // non-space keys may show the callout.
    if (KeyMetrics.isSpaceKey(keyText.toString())) {
        insertText = " "
        KeyboardSettings(this).SettingsActions().playKeySound(KeyType.SPACE_KEY, true)
    } else {
        KeyboardSettings(this).SettingsActions().playKeySound(KeyType.STANDARD_KEY, true)
        // Show callout only if the setting allows it
        val calloutEnabled = KeyboardSettings(this).SettingsActions().getBooleanPreference("popup_visibility", true)
        if (calloutEnabled) {
            showCalloutView(view)
        }
    }

    // Where the text goes depends on inputMode. In SEARCH it is appended to the SearchView query,
    // which is set with submit true and then filtered with filterPhrases. In PLACEHOLDER it is
    // appended to the form field. Otherwise it is committed to the editor with the cursor placed
    // after it.
    if (inputMode == InputMode.SEARCH) {
        val currentQuery = keyboardView()?.findViewById<SearchView>(ViewIds.searchView)?.query
        val query = "$currentQuery$insertText"
        keyboardView()?.findViewById<SearchView>(ViewIds.searchView)?.setQuery(query, true)
        filterPhrases(this, query)
    } else if (inputMode == InputMode.PLACEHOLDER) {
        val currentValue = keyboardView()?.findViewById<AppCompatEditText>(ViewIds.placeholderInput)?.text
        val value = "$currentValue$insertText"
        keyboardView()?.findViewById<AppCompatEditText>(ViewIds.placeholderInput)?.setText(value)
    } else {
        val inputConnection = currentInputConnection
        inputConnection?.commitText(insertText, 1)
    }

    // Shift lasts for one key. After any inserted text it returns to noneShift and rebuilds with
    // keepHeight true. Without keepHeight, the alphabetic refresh would add another 60 dp.
    if (shiftState() == ShiftState.shift) {
        setShiftState(ShiftState.noneShift)
        refreshKeyboard(true)
    }
}

fun MyInputMethodService.advanceFormField() {
    val editText = keyboardView()?.findViewById<AppCompatEditText>(ViewIds.placeholderInput)
    // Nothing happens once every name has been filled or when the form text is empty.
    // String.replace swaps every occurrence of the current name for the typed value, and then
    // fieldIndex moves on. For example, with two names the first call fills name 0 and relabels
    // the action key done. The second call fills name 1, fieldIndex reaches 2, and the finished
    // text is inserted.
    if (fieldIndex() < placeholderNames().size && formText().length > 0) {
        val updated = formText().replace(
            placeholderNames()[fieldIndex()].toString(),
            editText?.text.toString())
        setFormText(updated)
        editText?.setText("")
        setFieldIndex(fieldIndex() + 1)

        if (fieldIndex() < placeholderNames().size) {
            editText?.hint = "${getString(R.string.provide_value_for)} ${placeholderNames()[fieldIndex()]}"
            val lastRowParent = keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.fifthRow)
            // Each button is followed by a Space, so childCount - 2 is the last button in the
            // fifth row.
            val actionButton = lastRowParent?.getChildAt(lastRowParent.childCount - 2)

            // Check if the node is an AppCompatButton
            if (actionButton is AppCompatButton) {
                actionButton.text = if (fieldIndex() == placeholderNames().size - 1) getString(R.string.done) else getString(R.string.next)
            }
        } else {
            editText?.setText("")
            // All names are filled, so the completed form text is inserted as a phrase and the
            // alphanumeric keyboard comes back.
            val insertionText = formText()
            insertPhrase(insertionText)
            showAlphanumericKeyboard(this)
        }
    }
}

/**
 * Clears all five rows before populateRows, which only appends. The alphabetic layout is kept 60
 * dp taller than the numbers layout. Switching to letters adds 60 dp and switching to numbers
 * removes it, unless keepHeight says the height was already set.
 */
fun MyInputMethodService.refreshKeyboard(keepHeight: Boolean = false) {
    keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.firstRow)?.removeAllViews()
    keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.secondRow)?.removeAllViews()
    keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.thirdRow)?.removeAllViews()
    keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.fourthRow)?.removeAllViews()
    keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.fifthRow)?.removeAllViews()

    if (keyboardMode() == KeyboardMode.alphabetic) {
        if (!keepHeight) {
            keyboardView()
                ?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)
                ?.layoutParams
                ?.height =
                keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.layoutParams?.height?.plus(
                    dpToPx(
                        60f
                    )
                        .toInt()
                )!!
            keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.requestLayout()
        }
    } else if (keyboardMode() == KeyboardMode.numbers) {
        if (!keepHeight) {
            keyboardView()
                ?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)
                ?.layoutParams
                ?.height =
                keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.layoutParams?.height?.minus(
                    dpToPx(
                        60f
                    )
                        .toInt()
                )!!
        }
        keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.requestLayout()
    }

    populateRows()
}

/**
 * Create a configured button for the keyboard.
 */
fun MyInputMethodService.createButton(baseWidth: Int, label: String, rowIndex: Int): AppCompatButton {
    val button = AppCompatButton(this)
    button.isAllCaps = false

    // This local copy shadows the parameter so that the third row of the symbol layout can adjust
    // it. With a base of 80 px, ?123 becomes 105 and the other keys 75. This only applies to
    // labels that reach the else branch below.
    var baseWidth = baseWidth

    if(keyboardMode() == KeyboardMode.symbolKeys && rowIndex == 2) {
        baseWidth = if(label == "?123") baseWidth+25 else baseWidth-5
    }

    // The first matching category wins, in the order space, wide, medium, narrow. Only labels that
    // match none of them keep the base width.
    val finalWidth = when {
        KeyMetrics.isSpaceKey(label) -> KeyMetrics.spaceKeyWidth()
        KeyMetrics.isWideKey(label) -> KeyMetrics.wideKeyWidth()
        KeyMetrics.isMediumKey(label) -> KeyMetrics.mediumKeyWidth()
        KeyMetrics.isNarrowKey(label) -> KeyMetrics.narrowKeyWidth()
        else -> baseWidth
    }

    val buttonParams = LinearLayout.LayoutParams(finalWidth, KeyMetrics.keyHeight())
    button.layoutParams = buttonParams

    if (label == "⇧") {
        // The ⇧ key shows shiftLabel(), so the click setup below gives it the double-click
        // detector.
        button.text = shiftLabel()
    } else {
        // In placeholder mode the enter key shows next, or done on the last field, and
        // handleKeyClick treats either label as advancing the form.
        if (inputMode == InputMode.PLACEHOLDER) {
            if (label == "⏎") {
                val fieldIsLast = fieldIndex() == placeholderNames().size - 1
                button.text = getString(if (fieldIsLast) R.string.done else R.string.next)
            } else {
                button.text = label
            }
        } else {
                if(label == "⏎") {
                    button.text = ""
                    // Outside placeholder mode the enter key has no text. Its icon comes from the
                    // current editor info, and handleKeyClick reads the empty label as enter.
                    KeyboardSettings(this).SettingsActions().setEnterKeyIcon(currentInputEditorInfo, button)
                } else {
                    button.text = label
                }
         }
     }

    button.textAlignment = View.TEXT_ALIGNMENT_CENTER
    button.gravity = Gravity.CENTER
    button.textSize = 20f
    button.isClickable = true
    button.isFocusable = true
    button.setBackgroundResource(R.drawable.default_button_selector)

    // Action keys get a fixed tint, all other keys follow the theme
    if (KeyMetrics.isActionKey(label)) {
        // MULTIPLY tints the selector background by multiplying each channel. The enter key gets
        // its own fixed tint with white text, and other action keys get a different fixed tint.
        if (label == "⏎") {
            button.background.colorFilter = PorterDuffColorFilter(
                Color.parseColor("#2656C7"),
                PorterDuff.Mode.MULTIPLY
            )
            button.setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        } else {
            button.background.colorFilter = PorterDuffColorFilter(
                Color.parseColor("#E1E3E0"),
                PorterDuff.Mode.MULTIPLY
            )
        }
    } else {
        KeyboardSettings(this).SettingsActions().tintButton(button)
    }

    // Backspace repeats while held; every other key reacts to clicks
    if (button.text == "⌫") {
        // Backspace deletes once on press, then repeats after 100 ms until release or a cancelled
        // touch. Returning true consumes the touch, so no click also fires.
        button.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    performDelete(this, true)
                    handler.postDelayed(repeatRunnable, 100)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(repeatRunnable)
                }
            }
            true
        }
    } else {
        button.setOnClickListener(
            if(button.text == shiftLabel()) {
                DoubleClickDetector(this, 200L)
            } else View.OnClickListener { handleKeyClick(it) }
        )
     }
    return button
}

/**
 * Show a temporary callout above the pressed key.
 */
private fun MyInputMethodService.showCalloutView(view: AppCompatButton) {
    val buttonLocation = IntArray(2)
    view.getLocationInWindow(buttonLocation)
    // The callout is placed a quarter of the key's width to the left and one key height above, in
    // window coordinates. For a key at (100, 500) that is 80 by 120 px, the callout goes to (80,
    // 380).
    val x = buttonLocation[0] - view.width / 4
    val y = buttonLocation[1] - view.height

    // The callout takes the settings color filter and the pressed key's text color, so it matches
    // the key's theme.
    calloutView()?.findViewById<LinearLayoutCompat>(ViewIds.calloutBackground)?.background?.colorFilter = KeyboardSettings(this).SettingsActions().buildColorFilter()
    calloutView()?.findViewById<AppCompatTextView>(ViewIds.calloutText)?.setTextColor(view.currentTextColor)
    calloutView()?.findViewById<AppCompatTextView>(ViewIds.calloutText)?.text = view.text

    // A non-touchable popup lets touches pass through to the keys beneath it while it is shown.
    calloutWindow()?.isTouchable = false

    // A callout still up for an earlier key moves to this one, and that key's pending dismiss is
    // dropped, so each callout shows its full 200 ms.
    calloutWindow()?.dismiss()
    calloutWindow()?.showAtLocation(view, Gravity.NO_GRAVITY, x, y)

    // calloutView() is used as the token, so this removes only dismisses posted by earlier
    // callouts. Other handler work, such as the backspace repeat, is left alone.
    handler.removeCallbacksAndMessages(calloutView())
    HandlerCompat.postDelayed(handler, {
        calloutWindow()?.dismiss()
    }, calloutView(), 200)
}

@SuppressLint("ClickableViewAccessibility")
fun MyInputMethodService.handleActionsOnAlphanumeric() {
    // Only ACTION_DOWN is acted on. Returning false means the container does not claim the touch
    // stream.
    keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.keysContainer)?.setOnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> findNearestButton(event)
        }
        false
    }
}

fun MyInputMethodService.findNearestButton(event: MotionEvent) {
    val rows = arrayListOf(
        keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.firstRow),
        keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.secondRow),
        keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.thirdRow),
        keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.fourthRow),
        keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.fifthRow)
    )

    when (event.action) {
        MotionEvent.ACTION_DOWN -> {
            val x = event.x
            val y = event.y
            var minDistance = Float.MAX_VALUE
            var nearestButton: View? = null

            for (row in rows) {
                row?.let {
                    for (i in 0 until it.childCount) {
                        val button = it.getChildAt(i)
                        if (button is AppCompatButton) {
                            // Only AppCompatButtons are measured, so the Space gaps are never
                            // chosen. Because button.y is relative to its row, the center Y adds
                            // row.y.
                            val buttonCenterX = button.x + button.width / 2

                            val buttonCenterY = row.y + button.y + button.height / 2


                            Log.d("1" , "center y + $buttonCenterY")
                            // This is the straight-line distance. A touch at (50, 60) and a center
                            // at (40, 60) are 10 px apart.
                            val distance = sqrt((x - buttonCenterX).toDouble().pow(2) + (y - buttonCenterY).toDouble().pow(2))
                            // Strict less-than keeps the first button found on a tie, which is the
                            // earliest row and then the leftmost key.
                            if (distance < minDistance) {
                                minDistance = distance.toFloat()
                                nearestButton = button
                            }
                        }
                    }
                }
            }

            // The gap acts as the nearest key: backspace deletes once, shift and the other keys get
            // their own click.
            if ((nearestButton as? AppCompatButton)?.text == "⌫") performDelete(this, true) else nearestButton?.performClick()
        }
    }
}
