/*
 * Runs MyInputMethodService under Robolectric the way the system would: the service is created,
 * its input view is built and attached, its window gets a token and is shown, and input is started
 * on an EditText's connection, so clicks on keys and tiles edit that EditText's text. Test data
 * comes from a DatabaseHelper and the default SharedPreferences, which most tests fill before
 * start so the built view reflects them. After each interaction, layout advances the main looper's
 * clock 300 ms and measures and lays the view out again at 1080 px wide, so that rebuilt children
 * exist and can be found and clicked. The find, tile, keys and hold helpers locate views and act
 * on them by id, label or touch events.
 */
package com.dralanor.lazyboard.Keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.SearchView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.backup.DatabaseHelper
import app.model.Folder
import app.model.SavedItem
import com.dralanor.lazyboard.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.File
import java.time.Duration
import java.util.Date

/** The keyboard as the system runs it: created, its input view shown, bound to an EditText. */
@RunWith(RobolectricTestRunner::class)
class MyInputMethodServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = DatabaseHelper(context, null)
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * A var, because one test swaps in an editor that accepts images before calling start again.
     */
    private var editText: EditText = EditText(context)
    private lateinit var service: MyInputMethodService
    private lateinit var view: View

    /**
     * Top-level by default, as parent "0"; inOrder sets pasteInOrder on the folder.
     */
    private fun folder(title: String, icon: String = "\ud83d\udcc1", parent: String = "0", inOrder: Boolean = false) =
        db.insertFolder(SavedItem().apply { this.title = title; this.icon = icon; parentFolderId = parent; pasteInOrder = inOrder }).toString()

    private fun phrase(title: String, text: String, folderId: String, color: String = "#ffffff") =
        db.insertPhrase(Folder().apply { this.title = title; this.text = text; this.color = color }, folderId)

    /**
     * Repeats the steps the system takes to show a keyboard; a later call builds a fresh service
     * bound to the current editText.
     */
    private fun start() {
        service = Robolectric.buildService(MyInputMethodService::class.java).create().get()
        view = service.onCreateInputView()
        service.setInputView(view)
        // The window can't be shown without a token, and its setter isn't public, so a fresh
        // Binder is set by reflection.
        ReflectionHelpers.callInstanceMethod<Any>(service.window, "setToken", from(IBinder::class.java, Binder()))
        service.window.show()
        val info = EditorInfo()
        val ic = editText.onCreateInputConnection(info)
        // Binds the EditText's connection through the hidden doStartInput, as a new input rather
        // than a restart.
        ReflectionHelpers.callInstanceMethod<Any>(service, "doStartInput", from(InputConnection::class.java, ic),
            from(EditorInfo::class.java, info), from(Boolean::class.javaPrimitiveType, false))
        service.onStartInputView(info, false)
        layout()
    }

    private fun layout() {
        // Runs work posted within the next 300 ms first, so views rebuilt by the last action are
        // attached before measuring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Exactly 1080 px wide, and up to 3000 px tall so the keyboard picks its own height.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
    }

    private fun <T : View> find(id: Int): T = view.findViewById(id)
    private fun click(id: Int) { find<View>(id).performClick(); layout() }
    private fun text() = editText.text.toString()
    /**
     * The ViewPager child at the current item's index.
     */
    private fun page() = find<ViewPager>(R.id.viewPager).let { it.getChildAt(it.currentItem) }

    /** The tile with this title on the shown page. */
    private fun tile(title: String) {
        // Only laid-out children are searched, so the tile must be visible on the page; its text
        // must equal the title exactly.
        val list = page().findViewById<RecyclerView>(R.id.pageItemsList)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<AppCompatTextView>(R.id.pageTextView)?.text?.toString() == title }.performClick()
        layout()
    }

    /**
     * All buttons in the five key rows, top row first.
     */
    private fun keys(): List<AppCompatButton> = (0..4).flatMap { row ->
        val r = find<ViewGroup>(listOf(R.id.row0_linear_layout, R.id.row1_linear_layout, R.id.row2_linear_layout,
            R.id.row3_linear_layout, R.id.row4_linear_layout)[row])
        (0 until r.childCount).map { r.getChildAt(it) }.filterIsInstance<AppCompatButton>()
    }

    private fun key(label: String) { keys().first { it.text.toString() == label }.performClick(); layout() }
    /**
     * The return key is the second-to-last child of the bottom row.
     */
    private fun returnKey() = find<ViewGroup>(R.id.row4_linear_layout).let { it.getChildAt(it.childCount - 2) as AppCompatButton }

    private fun hold(v: View, millis: Long, end: Int = MotionEvent.ACTION_UP) {
        // Down, then the clock advances by millis so a repeat on hold can run, then UP or the
        // given end action.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), end, 1f, 1f, 0))
    }

    /** A finger on the key panel [dx] px beside the key [label] (right of it when positive), where no key is. */
    private fun gapTap(label: String, dx: Float) {
        val k = keys().first { it.text.toString() == label }
        val row = k.parent as View
        // Panel x is the row's x plus an offset from the key's edge; e.g. dx 2 lands 2 px right of
        // the key's right edge.
        val x = row.x + if (dx > 0) k.right + dx else k.left + dx
        find<View>(R.id.alphanumeric_keyboard_layout).dispatchTouchEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, row.y + k.y + k.height / 2, 0))
        layout()
    }

    @Test
    fun showsFolderTabsAndPagesAndTheSwipeMovesTheTab() {
        phrase("Hi", "Hello", folder("Greetings"))
        phrase("Bye", "Regards", folder("Work", "\ud83d\udcbc"))
        start()
        val tabs = find<RecyclerView>(R.id.iconsRecyclerView)
        assertEquals(2, tabs.adapter!!.itemCount)
        assertEquals("\ud83d\udcbc", (tabs.getChildAt(1) as AppCompatTextView).text.toString())
        assertEquals(2, find<ViewPager>(R.id.viewPager).adapter!!.count)
        tile("Hi")
        // A tile inserts its text followed by a space, as the trailing-space setting is on by
        // default.
        assertEquals("Hello ", text())
        find<ViewPager>(R.id.viewPager).currentItem = 1
        // Paging moves the selected tab as well.
        assertEquals(1, service.getSelectedPosition())
        tabs.getChildAt(0).performClick()
        assertEquals(0, find<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(0, service.getSelectedPosition())
    }

    @Test
    fun placeholdersAreAskedOneByOneWithNextAndDoneEvenInAnActionEditor() {
        // Turned off so Done fills in the phrase instead of also sending it.
        prefs.edit().putBoolean("auto_send", false).apply()
        var actions = 0
        editText.setSingleLine()
        editText.imeOptions = EditorInfo.IME_ACTION_SEND
        // Counts the editor's own actions, which must not fire while placeholders are asked for.
        editText.setOnEditorActionListener { _, _, _ -> actions++; true }
        phrase("Meet", "{{who}} at {{place}}", folder("F"))
        start()
        tile("Meet")
        val field = find<EditText>(R.id.placeholderEditText)
        assertEquals(View.VISIBLE, field.visibility)
        // The first placeholder is asked for first, its name shown in the hint.
        assertEquals("Provide a value for {{who}}", field.hint.toString())
        assertEquals("Next", returnKey().text.toString())
        key("?123") // a page change rebuilds the rows: the return key still reads Next
        key("ABC")
        assertEquals("Next", returnKey().text.toString())
        key("b"); key("o")
        key("Next")
        assertEquals("Provide a value for {{place}}", field.hint.toString())
        key("h"); key("o"); key("m"); key("e")
        key("Done")
        assertEquals("bo at home ", text())
        // Done finished the phrase without triggering the editor's Send action.
        assertEquals(0, actions)
        returnKey().performClick()
        // Once the placeholders are done, the return key acts for the editor again.
        assertEquals(1, actions)
    }

    @Test
    fun clipboardCursorDatesAndTheTrailingSpaceSetting() {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", "clip"))
        val f = folder("F")
        // %CLIPBOARD% becomes the clip text and %CURSOR% marks where the cursor is put.
        phrase("Paste", "<%CLIPBOARD%|%CURSOR%>", f)
        phrase("Year", "{DATE: yyyy}!", f)
        phrase("Today", "dd.MM", f, "-200")
        start()
        tile("Paste")
        assertEquals("<clip|> ", text())
        // The cursor sits where %CURSOR% was: "<clip|" is 6 characters, so the selection starts at
        // 6.
        assertEquals(6, editText.selectionStart)
        editText.setText("")
        tile("Year")
        // The {DATE: yyyy} token is replaced by the current year, formatted the same way.
        assertEquals(DateFormat.format("yyyy", Date()).toString() + "! ", text())
        prefs.edit().putBoolean("add_space_after_inserting_phrase", false).apply()
        editText.setText("")
        tile("Today")
        // With color "-200" the whole text is used as a date pattern, and with the setting off no
        // space follows.
        assertEquals(DateFormat.format("dd.MM", Date()).toString(), text())
    }

    @Test
    fun subfoldersOpenAndGoBackAndRandomFoldersPasteInOrder() {
        val main = folder("Main")
        phrase("Top", "top", main)
        phrase("Inner", "inside", folder("Sub", parent = main))
        val dice = folder("Dice", "\ud83c\udfb2", inOrder = true)
        phrase("1", "one", dice)
        phrase("2", "two", dice)
        start()
        // A subfolder tile is labelled with its icon, a space and its title.
        tile("\ud83d\udcc1 Sub")
        // Inside a subfolder the tab bar shows one tab.
        assertEquals(1, find<RecyclerView>(R.id.iconsRecyclerView).adapter!!.itemCount)
        tile("Inner")
        assertEquals("inside ", text())
        page().findViewById<View>(R.id.pageBackButton).performClick()
        layout()
        // Back returns to the top level with its two tabs.
        assertEquals(2, find<RecyclerView>(R.id.iconsRecyclerView).adapter!!.itemCount)
        find<ViewPager>(R.id.viewPager).currentItem = 1 // the random folder sits on the uncategorized page
        layout()
        editText.setText("")
        repeat(3) { tile("\ud83c\udfb2 DICE") }
        // Pasting in order cycles through the phrases and wraps around: one, two, then one again.
        assertEquals("one two one ", text())
    }

    @Test
    fun abcKeysTypeShiftSwitchPagesDeleteAndDismiss() {
        // The letter keys follow this language, so Cyrillic labels are looked up below.
        prefs.edit().putString("alphanumeric_keyboard_language", "russian").apply()
        phrase("P", "p", folder("F"))
        start()
        val panel = find<View>(R.id.alphanumeric_keyboard_layout)
        // Height saved before the panel opens, so the dismiss checks can compare against it.
        val full = panel.layoutParams.height
        click(R.id.alphanumeric_keyboardButton)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, find<View>(R.id.viewPager).visibility)
        // One shift tap capitalizes only the next letter, so Ц is upper and у is lower again.
        key("й"); key("⇧")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); layout()
        key("Ц"); key("у")
        // A double tap on shift keeps capitals on, so both К and Е come out upper case.
        keys().first { it.text.toString() == "⇧" }.apply { performClick(); performClick() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); layout()
        key("К"); key("Е")
        assertEquals("йЦуКЕ", text())
        // ?123 opens the symbols, =\< opens the second symbol page with €, and ABC returns to
        // letters.
        key("?123"); key("1"); key("=\\<"); key("€"); key("ABC")
        key("space")
        assertEquals("йЦуКЕ1€ ", text())
        hold(keys().first { it.text.toString() == "⌫" }, 250) // one at once, two more while held
        assertEquals("йЦуКЕ", text())
        returnKey().performClick()
        click(R.id.spaceButton)
        // A short hold on this delete removes one character, the space typed by the space button,
        // leaving the newline.
        hold(find(R.id.deleteCharImageView), 50)
        assertEquals("йЦуКЕ\n", text())
        click(R.id.dismiss_alpha_keyboard_imageView)
        assertEquals(View.GONE, panel.visibility)
        // Closing the panel restores its original height, and again on a second open and close.
        assertEquals(full, panel.layoutParams.height)
        click(R.id.alphanumeric_keyboardButton)
        click(R.id.dismiss_alpha_keyboard_imageView)
        assertEquals(full, panel.layoutParams.height)
    }

    @Test
    fun searchUndoRedoPasteKeysAndSettings() {
        // Written before start, so the view is built with undo hidden, the dark theme and a 1.15
        // height factor.
        prefs.edit().putBoolean("hide_undo", true).putString("theme", "dark").putString("keyboard_height", "1.15").apply()
        val f = folder("F")
        phrase("Greeting", "Hello", f)
        phrase("Thanks", "Thank you", f)
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", "clip"))
        start()
        assertEquals(View.GONE, find<View>(R.id.undoPhraseImageView).visibility)
        assertEquals(View.VISIBLE, find<View>(R.id.redoPhraseImageView).visibility)
        assertEquals(context.getColor(R.color.darkBGColor), (view.background as android.graphics.drawable.ColorDrawable).color)
        // The height factor changes the pager away from 200 dp converted to pixels.
        assertNotEquals(service.dpToPx(200f).toInt(), find<View>(R.id.viewPager).layoutParams.height)

        click(R.id.pastClipboardImageView)
        assertEquals("clip ", text())
        // Undo is hidden but still attached, and performClick runs its handler anyway.
        click(R.id.undoPhraseImageView)
        assertEquals("", text())
        click(R.id.redoPhraseImageView)
        assertEquals("clip ", text())

        click(R.id.searchImageView)
        assertEquals(View.VISIBLE, find<SearchView>(R.id.searchView).visibility)
        // The typed letters go to the search field, not the editor; "th" matches only the Thanks
        // phrase.
        key("t"); key("h")
        val results = find<RecyclerView>(R.id.searchResultRecyclerView)
        assertEquals(1, results.adapter!!.itemCount)
        results.getChildAt(0).performClick()
        assertEquals("clip Thank you ", text())

        click(R.id.switchKeyboardImageView)
        // True means a long-click handler took the press.
        assertTrue(find<View>(R.id.switchKeyboardImageView).performLongClick())
        click(R.id.openAppImageView)
        assertEquals(context.packageName, shadowOf(context).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun enterAfterASearchWithNoMatchInsertsNothing() {
        phrase("Dinner", "Dinner at 7?", folder("F"))
        start()
        click(R.id.searchImageView)
        key("q")
        assertEquals(View.VISIBLE, find<View>(R.id.noMatchedPhrasesTextView).visibility)
        // Return with no match inserts nothing into the editor.
        key("⏎")
        assertEquals("", text())
    }

    @Test
    fun redoPutsBackWhatUndoTookAway() {
        val f = folder("F")
        phrase("Dinner", "Dinner at 7?", f)
        phrase("Thanks", "Thanks a lot", f)
        start()
        tile("Dinner"); tile("Thanks")
        click(R.id.undoPhraseImageView)
        // Undo takes away only the last inserted phrase.
        assertEquals("Dinner at 7? ", text())
        click(R.id.redoPhraseImageView)
        assertEquals("Dinner at 7? Thanks a lot ", text())
        click(R.id.undoPhraseImageView); click(R.id.undoPhraseImageView)
        assertEquals("", text())
        click(R.id.redoPhraseImageView); click(R.id.redoPhraseImageView)
        // Redo replays the undone phrases in the order they were inserted.
        assertEquals("Dinner at 7? Thanks a lot ", text())
    }

    @Test
    fun gapsActAsTheNearestKeyAndACancelledDeleteStops() {
        start()
        click(R.id.alphanumeric_keyboardButton)
        key("a"); key("b"); key("c"); key("d")
        // A touch 2 px right of ⌫ acts as ⌫ and deletes d; one 2 px left of ⇧ acts as shift, so
        // the next key reads E.
        gapTap("⌫", 2f)
        gapTap("⇧", -2f)
        key("E")
        assertEquals("abcE", text())
        // A cancelled press still deletes one character, E, but no repeat follows.
        hold(keys().first { it.text.toString() == "⌫" }, 50, MotionEvent.ACTION_CANCEL)
        click(R.id.dismiss_alpha_keyboard_imageView)
        hold(find(R.id.deleteCharImageView), 50, MotionEvent.ACTION_CANCEL)
        layout()
        // Each cancelled hold removed one character, E and then c, and the layout afterwards, 300
        // ms later, removes no more.
        assertEquals("ab", text())
    }

    @Test
    fun photoTilesCommitTheImageWhereTheEditorTakesImagesElseTheImgText() {
        val photo = File(context.filesDir, "cat.jpg")
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        db.insertPhoto(folder("Media", "\ud83c\udf04"), "Cat", photo.path, null)
        start()
        page().findViewById<RecyclerView>(R.id.pageItemsList).getChildAt(0).performClick()
        // A plain EditText takes no images, so the tile inserts an img tag with the file path, a
        // width of 400 and a trailing space.
        assertEquals("<img src=\"${photo.path}\" width=\"400\"></img> ", text())

        // FileProvider keeps the roots of the first context it served, per process: another test's.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        editText = AppCompatEditText(context)
        val received = ArrayList<Uri>()
        ViewCompat.setOnReceiveContentListener(editText, arrayOf("image/*")) { _, payload ->
            received.add(payload.clip.getItemAt(0).uri); null
        }
        start()
        page().findViewById<RecyclerView>(R.id.pageItemsList).getChildAt(0).performClick()
        // The image is committed asynchronously, so this polls up to 500 times with 20 ms sleeps,
        // about 10 s at most.
        for (i in 0 until 500) if (received.isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("content://com.dralanor.lazyboard.provider/cache/image.jpeg", received.single().toString())
        // The editor took the image, so no text fallback was written.
        assertEquals("", text())
    }
}
