/*
 * Extension functions on the preview keyboard fragment attach key listeners and switch which
 * panels of the preview are visible. Each setup function finds a view under rootView and attaches
 * a private handler. Most key handlers play a key sound, give haptic feedback, then edit text.
 * State shared through the fragment ties them together. inputMode chooses which field deleteChars
 * edits, keyboardLayout chooses between the phrase panel and the key panel, and insertedPhrases
 * with insertedPhrasesTop form an undo/redo history of inserted text. Most lookups use safe calls,
 * so a missing view makes that step do nothing.
 */
package app.preview

import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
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
import app.backup.KeyboardSettings
import app.keyboard.ui.KeyboardLayout
import app.model.Folder
import app.res.ViewIds
import com.dralanor.lazyboard.Keyboard.MyInputMethodService
import java.util.Locale

/**
 * Lets the extensions below name the fragment by this shorter alias.
 */
typealias KeyboardFragment = KeyboardPreviewFragment

/**
 * Clicking the dismiss key goes through exitSearchMode, which also brings the phrase panel back.
 */
fun KeyboardFragment.dismissAlphanumericKeyboardKeyAction()
{
    rootView?.findViewById<AppCompatImageView>(ViewIds.dismissKey)?.setOnClickListener(this::onDismissKeyClick)
}

private fun KeyboardFragment.onDismissKeyClick(v: View)
{
    exitSearchMode()
}

/**
 * Rebuilds the suggestion list from searchItems by substring match on each title, keeping their
 * order. For example, query "Hel" keeps a folder titled "hello world" because both sides are
 * lowercased first. Exactly one of the suggestion list and the no-results text ends up visible.
 */
fun KeyboardFragment.filterPhrases(query: String)
{
    val matches = mutableListOf<Folder>()
    for(item in searchItems)
    {
        // case-insensitive match using the default locale
        val description = item.title.lowercase(Locale.getDefault())
        val lowerQuery = query.lowercase(Locale.getDefault())
        // An empty query is contained in every title, so it matches all items.
        if(description.contains(lowerQuery, false))
        {
            matches.add(item)
        }
    }
    // Emptied as well when nothing matches, so Enter inserts no hidden result.
    searchResultAdapter.updateItems(matches)
    if(matches.isNotEmpty())
    {
        rootView?.findViewById<RecyclerView>(ViewIds.suggestionList)?.setVisibility(View.VISIBLE)
        rootView?.findViewById<AppCompatTextView>(ViewIds.noResultsText)?.setVisibility(View.GONE)
    }
    else
    {
        rootView?.findViewById<RecyclerView>(ViewIds.suggestionList)?.setVisibility(View.GONE)
        rootView?.findViewById<AppCompatTextView>(ViewIds.noResultsText)?.setVisibility(View.VISIBLE)
    }
}

/**
 * A tap on the globe key only gives sound and haptics; a long press also opens the system input
 * method picker.
 */
fun KeyboardFragment.globeKeyAction()
{
    rootView?.findViewById<AppCompatImageView>(ViewIds.globeKey)?.setOnClickListener(this::onGlobeClick)
    rootView?.findViewById<AppCompatImageView>(ViewIds.globeKey)?.setOnLongClickListener(this::onGlobeLongClick)
}

private fun KeyboardFragment.onGlobeClick(v: View)
{
    KeyboardSettings(requireContext()).SettingsActions().playKeySound(MyInputMethodService.KeyType.STANDARD_KEY)
    performKeyHaptic(rootView?.findViewById(ViewIds.globeKey))
}

private fun KeyboardFragment.onGlobeLongClick(v: View): Boolean
{
    KeyboardSettings(requireContext()).SettingsActions().playKeySound(MyInputMethodService.KeyType.STANDARD_KEY)
    performKeyHaptic(rootView?.findViewById(ViewIds.globeKey))
    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showInputMethodPicker()
    // Returning true consumes the long press, so the click listener does not also fire for the
    // same touch.
    return true
}

/**
 * With no keyboardItems, the pager and the delete key are hidden and the empty-state text is
 * shown; otherwise the reverse.
 */
fun KeyboardFragment.updateEmptyState()
{
    val isEmpty = keyboardItems.isEmpty()
    if(isEmpty)
    {
        rootView?.findViewById<AppCompatTextView>(ViewIds.emptyStateText)?.setVisibility(View.VISIBLE)
        rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)?.setVisibility(View.GONE)
        rootView?.findViewById<AppCompatImageView>(ViewIds.deleteKey)?.setVisibility(View.GONE)
    }
    else
    {
        rootView?.findViewById<AppCompatTextView>(ViewIds.emptyStateText)?.setVisibility(View.GONE)
        rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)?.setVisibility(View.VISIBLE)
        rootView?.findViewById<AppCompatImageView>(ViewIds.deleteKey)?.setVisibility(View.VISIBLE)
    }
}

fun KeyboardFragment.showPhraseLayout()
{
    rootView?.findViewById<LinearLayoutCompat>(ViewIds.keyboardContainer)?.setVisibility(View.GONE)
    rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)?.setVisibility(View.VISIBLE)
    rootView?.findViewById<LinearLayoutCompat>(ViewIds.phraseRow)?.setVisibility(View.VISIBLE)
    rootView?.findViewById<LinearLayoutCompat>(ViewIds.phraseFooter)?.setVisibility(View.VISIBLE)
    // Runs last so that the empty check can hide the pager this function has just made visible.
    updateEmptyState()
}

fun KeyboardFragment.pastClipboardAction()
{
    rootView?.findViewById<AppCompatImageView>(ViewIds.pasteKey)?.setOnClickListener(this::onPasteClick)
}

private fun KeyboardFragment.onPasteClick(v: View)
{
    val clipboard = KeyboardSettings(requireContext()).clipboard
    // Only the text of the first item in the primary clip is used. When the clip or its text is
    // null, the elvis return below leaves the handler before insertPhrase is called.
    val clip = clipboard.primaryClip?.getItemAt(0)?.text
    insertPhrase(clip?.toString() ?: return)
}

/**
 * Haptics happen only when the app's own haptic setting is on.
 */
fun KeyboardFragment.performKeyHaptic(v: View?)
{
    if(KeyboardSettings(requireContext()).SettingsActions().isHapticEnabled())
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            // FLAG_IGNORE_GLOBAL_SETTING lets the app's setting decide regardless of the system
            // touch-feedback setting; a null view gives no feedback here.
            v?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
        }
        else
        {
            // On older releases the settings helper vibrates instead, so the view argument is not
            // used on this branch.
            KeyboardSettings(requireContext()).SettingsActions().vibrate()
        }
    }
}

fun KeyboardFragment.redoKeyAction()
{
    rootView?.findViewById<AppCompatImageView>(ViewIds.redoKey)?.setOnClickListener(this::onRedoClick)
}

private fun KeyboardFragment.onRedoClick(v: View)
{
    KeyboardSettings(requireContext()).SettingsActions().playKeySound(MyInputMethodService.KeyType.STANDARD_KEY)
    performKeyHaptic(rootView?.findViewById(ViewIds.redoKey))
    // The pointer sits on the newest entry still in the text (-1 when all are undone); redo
    // re-inserts the entry after it, the one undo removed last, and then advances onto it.
    if(insertedPhrasesTop + 1 < insertedPhrases.size)
    {
        // Example: entries ["hi", " "] with the pointer at -1 after two undos. Redo reinserts "hi"
        // and moves the pointer to 0, a second redo reinserts " " and moves it to 1, and a third
        // does nothing.
        val phrase = insertedPhrases[insertedPhrasesTop + 1]
        insertPhrase(phrase, true)
        insertedPhrasesTop++
    }
}

fun KeyboardFragment.returnKeyAction()
{
    rootView?.findViewById<AppCompatImageView>(ViewIds.returnKey)?.setOnClickListener(this::onReturnClick)
}

/**
 * Appends a newline and records it as a one-character entry, then points the history at the newest
 * entry so undo removes it first.
 */
private fun KeyboardFragment.onReturnClick(v: View)
{
    KeyboardSettings(requireContext()).SettingsActions().playKeySound(MyInputMethodService.KeyType.RETURN_KEY)
    performKeyHaptic(rootView?.findViewById(ViewIds.returnKey))
    view?.findViewById<AppCompatEditText>(ViewIds.inputField)?.append("\n")
    insertedPhrases.add("\n")
    insertedPhrasesTop = insertedPhrases.size - 1
}

fun KeyboardFragment.searchKeyAction()
{
    // Looks up the platform id of the SearchView's built-in close button so its click handling can
    // be replaced by onSearchCloseClick.
    val closeButtonId = rootView?.findViewById<SearchView>(ViewIds.searchView)?.context?.resources?.getIdentifier("android:id/search_close_btn", null, null) ?: 0
    val closeButton = rootView?.findViewById<SearchView>(ViewIds.searchView)?.findViewById<ImageView>(closeButtonId) as ImageView
    closeButton.setOnClickListener(this::onSearchCloseClick)
    rootView?.findViewById<AppCompatImageView>(ViewIds.searchKey)?.setOnClickListener(this::onSearchClick)
}

/**
 * Setting SEARCH first makes deleteChars edit the query. toggleKeyboardMode then flips
 * keyboardLayout: from abc it brings up the phrase panel, and from any other value the key panel.
 */
private fun KeyboardFragment.onSearchClick(v: View)
{
    inputMode = MyInputMethodService.InputMode.SEARCH
    rootView?.findViewById<SearchView>(ViewIds.searchView)?.setVisibility(View.VISIBLE)
    rootView?.findViewById<RecyclerView>(ViewIds.suggestionList)?.setVisibility(View.VISIBLE)
    rootView?.findViewById<SearchView>(ViewIds.searchView)?.onActionViewExpanded()
    toggleKeyboardMode()
}

/**
 * Clears and submits the empty query, then shows every item in searchItems unfiltered, or the
 * no-results text when there are none.
 */
private fun KeyboardFragment.onSearchCloseClick(v: View)
{
    rootView?.findViewById<SearchView>(ViewIds.searchView)?.setQuery("", true)
    val hasItems = searchItems.isNotEmpty()
    if(!hasItems)
    {
        rootView?.findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.suggestionList)?.setVisibility(View.GONE)
        rootView?.findViewById<AppCompatTextView>(ViewIds.noResultsText)?.setVisibility(View.VISIBLE)
    }
    else
    {
        rootView?.findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.suggestionList)?.setVisibility(View.VISIBLE)
        rootView?.findViewById<AppCompatTextView>(ViewIds.noResultsText)?.setVisibility(View.GONE)
        searchResultAdapter.updateItems(searchItems)
    }
}

/**
 * Inverse of showPhraseLayout: the key container appears while the pager, phrase row, footer and
 * empty-state text are hidden. keyboardItems is not consulted.
 */
fun KeyboardFragment.showKeyLayout()
{
    rootView?.findViewById<LinearLayoutCompat>(ViewIds.keyboardContainer)?.setVisibility(View.VISIBLE)
    rootView?.findViewById<ViewPager>(ViewIds.keyboardPager)?.setVisibility(View.GONE)
    rootView?.findViewById<LinearLayoutCompat>(ViewIds.phraseRow)?.setVisibility(View.GONE)
    rootView?.findViewById<LinearLayoutCompat>(ViewIds.phraseFooter)?.setVisibility(View.GONE)
    rootView?.findViewById<AppCompatTextView>(ViewIds.emptyStateText)?.setVisibility(View.GONE)
}

fun KeyboardFragment.spaceKeyAction()
{
    rootView?.findViewById<AppCompatButton>(ViewIds.spaceKey)?.setOnClickListener(this::onSpaceClick)
}

private fun KeyboardFragment.onSpaceClick(v: View)
{
    KeyboardSettings(requireContext()).SettingsActions().playKeySound(MyInputMethodService.KeyType.SPACE_KEY)
    performKeyHaptic(rootView?.findViewById(ViewIds.spaceKey))
    view?.findViewById<AppCompatEditText>(ViewIds.inputField)?.append(" ")
    // Recorded like the return key, so one undo removes exactly this one character.
    insertedPhrases.add(" ")
    insertedPhrasesTop = insertedPhrases.size - 1
}

fun KeyboardFragment.undoKeyAction()
{
    rootView?.findViewById<AppCompatImageView>(ViewIds.undoKey)?.setOnClickListener(this::onUndoClick)
}

private fun KeyboardFragment.onUndoClick(v: View)
{
    KeyboardSettings(requireContext()).SettingsActions().playKeySound(MyInputMethodService.KeyType.DELETE_KEY)
    performKeyHaptic(rootView?.findViewById(ViewIds.undoKey))
    // Example: entries ["hi", " "] with the pointer at 1. Undo deletes one character for " " and
    // the pointer becomes 0; the next deletes two for "hi" and it becomes -1. After that, this
    // bounds check leaves further undos with only sound and haptics.
    if(insertedPhrasesTop >= 0 && insertedPhrasesTop < insertedPhrases.size)
    {
        val phrase = insertedPhrases[insertedPhrasesTop]
        // deleteChars takes phrase.length characters off whichever field the current inputMode
        // selects, not only the main input field.
        deleteChars(phrase.length)
        // The pointer steps back past the removed entry, to -1 after the first one.
        insertedPhrasesTop--
    }
}

fun KeyboardFragment.abcKeyAction()
{
    rootView?.findViewById<AppCompatButton>(ViewIds.abcKey)?.setOnClickListener(this::onAbcClick)
}

private fun KeyboardFragment.onAbcClick(v: View)
{
    // shrink the key container by 75dp
    if(rootView?.findViewById<LinearLayoutCompat>(ViewIds.keyboardContainer)?.layoutParams != null)
        // Subtracts 75dp from the current height; leaving the key panel (exitSearchMode) restores
        // the full height.
        rootView?.findViewById<LinearLayoutCompat>(ViewIds.keyboardContainer)!!.layoutParams.height = rootView?.findViewById<LinearLayoutCompat>(ViewIds.keyboardContainer)?.layoutParams?.height!! - dpToPx(75f).toInt()
    rootView?.findViewById<LinearLayoutCompat>(ViewIds.keyboardContainer)?.requestLayout()
    // The mode is set before toggling, so once the layout flips deleteChars targets the main input
    // field.
    inputMode = MyInputMethodService.InputMode.ALPHANUMERIC
    toggleKeyboardMode()
}

/**
 * A two-state flip: abc becomes lb with the phrase panel, and any other value becomes abc with the
 * key panel.
 */
fun KeyboardFragment.toggleKeyboardMode()
{
    if(keyboardLayout == KeyboardLayout.abc)
    {
        keyboardLayout = KeyboardLayout.lb
        showPhraseLayout()
    }
    else
    {
        keyboardLayout = KeyboardLayout.abc
        showKeyLayout()
    }
}

/**
 * Reapplies panel visibility for the current keyboardLayout without changing it: lb shows the
 * phrase panel, and anything else shows the key panel.
 */
fun KeyboardFragment.refreshKeyboardLayout()
{
    if(keyboardLayout == KeyboardLayout.lb)
        showPhraseLayout()
    else
        showKeyLayout()
}

fun KeyboardFragment.backKeyAction()
{
    rootView?.findViewById<AppCompatImageView>(ViewIds.backKey)?.setOnClickListener(this::onBackClick)
}

private fun KeyboardFragment.onBackClick(v: View)
{
    popFolder()
}

/**
 * Removes count characters from the end of the field chosen by inputMode: the SearchView query,
 * the placeholder field, or otherwise the main input field. For example, "abc" with count 2
 * becomes "a", and with count 5 it becomes empty.
 */
fun KeyboardFragment.deleteChars(count: Int = 1)
{
    if(inputMode == MyInputMethodService.InputMode.SEARCH)
    {
        val text = rootView?.findViewById<SearchView>(ViewIds.searchView)?.query.toString()
        if(text.isNotEmpty())
        {
            val newQuery = if(count < text.length) text.dropLast(count) else ""
            // Submitting the shortened query and then refiltering keeps the suggestion list in
            // step with the text shown.
            rootView?.findViewById<SearchView>(ViewIds.searchView)?.setQuery(newQuery, true)
            filterPhrases(newQuery)
        }
    }
    else if(inputMode == MyInputMethodService.InputMode.PLACEHOLDER)
    {
        val text = rootView?.findViewById<AppCompatEditText>(ViewIds.placeholderField)?.text.toString()
        if(text.isEmpty())
            return
        if(count < text.length)
            rootView?.findViewById<AppCompatEditText>(ViewIds.placeholderField)?.setText(text.dropLast(count))
        else
            rootView?.findViewById<AppCompatEditText>(ViewIds.placeholderField)?.setText("")
    }
    else
    {
        val text = view?.findViewById<AppCompatEditText>(ViewIds.inputField)?.text?.toString() ?: ""
        if(text.isEmpty())
        {
            view?.findViewById<AppCompatEditText>(ViewIds.inputField)?.append("")
        }
        else
        {
            // When count equals the length, dropLast already yields an empty string, so both
            // branches clear the field.
            if(count <= text.length)
                view?.findViewById<AppCompatEditText>(ViewIds.inputField)?.setText(text.dropLast(count))
            else
                view?.findViewById<AppCompatEditText>(ViewIds.inputField)?.setText("")
        }
    }
}

/**
 * One delete press: a sound with isAlpha passed to the settings helper, haptics on the delete key,
 * then a single-character deleteChars.
 */
fun KeyboardFragment.performDelete(isAlpha: Boolean = false)
{
    KeyboardSettings(requireContext()).SettingsActions().playKeySound(MyInputMethodService.KeyType.DELETE_KEY, isAlpha)
    performKeyHaptic(rootView?.findViewById(ViewIds.deleteKey))
    deleteChars()
}

fun KeyboardFragment.deleteKeyAction()
{
    rootView?.findViewById<AppCompatImageView>(ViewIds.deleteKey)?.setOnTouchListener(this::onDeleteTouch)
}

private fun KeyboardFragment.onDeleteTouch(v: View, event: MotionEvent): Boolean
{
    when(event.action)
    {
        MotionEvent.ACTION_DOWN ->
        {
            // Pressing deletes one character at once; repeatTask starts after 100 ms and is
            // cancelled on ACTION_UP or ACTION_CANCEL.
            performDelete()
            handler.postDelayed(repeatTask, 100L)
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
        {
            handler.removeCallbacks(repeatTask)
        }
    }
    // Consuming ACTION_DOWN is what makes the view deliver the later ACTION_UP or ACTION_CANCEL
    // that stops the repeat.
    return true
}

/**
 * Hides the search view, suggestions and placeholder field and resets inputMode to ALPHANUMERIC.
 * keyboardLayout is set to lb before refreshKeyboardLayout runs, so the phrase panel is always
 * what comes back.
 */
fun KeyboardFragment.exitSearchMode()
{
    rootView?.findViewById<SearchView>(ViewIds.searchView)?.setVisibility(View.GONE)
    rootView?.findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.suggestionList)?.setVisibility(View.GONE)
    rootView?.findViewById<AppCompatEditText>(ViewIds.placeholderField)?.setVisibility(View.GONE)
    inputMode = MyInputMethodService.InputMode.ALPHANUMERIC
    // Back to the key panel's full height, which the ABC key shrinks.
    rootView?.findViewById<LinearLayoutCompat>(ViewIds.keyboardContainer)?.layoutParams?.height = dpToPx(380f).toInt()
    keyboardLayout = KeyboardLayout.lb
    // The second-to-last child of this group gets its label reset to the return symbol; if that
    // child is not an AppCompatButton, the safe cast skips it.
    val group = rootView?.findViewById<LinearLayoutCompat>(ViewIds.keyLayoutGroup)
    (group?.getChildAt(group.childCount - 2) as? AppCompatButton)?.setText("⏎")
    refreshKeyboardLayout()
}
