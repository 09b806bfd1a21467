/*
 * Exercises KeyboardPreviewFragment under Robolectric, mostly alone in a bare AppCompatActivity
 * and once inside Main, reached through its bottom navigation. Each test first writes folders,
 * phrases and preferences. Then open() attaches the page, so the page reads them while it is
 * created. Helpers find views by id or by exact label and send them clicks or raw touch events.
 * After each step the main looper is advanced, so posted and delayed work runs before the
 * assertions; the preview EditText's text, read through text, is what most tests check.
 */
package app.preview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.backup.KeyboardSettings
import app.backup.SampleKeys
import app.keyboard.ui.KeyboardListener
import app.keylist.KeyboardAdapter
import app.model.Folder
import app.model.PhraseItem
import app.model.Workspace
import app.model.SavedItem
import com.dralanor.lazyboard.Activities.Main
import com.dralanor.lazyboard.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date

/** The preview page (Main's page 1) hosted in a plain activity, on keys written to the database. */
@RunWith(RobolectricTestRunner::class)
class KeyboardPreviewFragmentTest {
    /**
     * The application context; the database, preferences and clipboard used by every helper below
     * are reached through it.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Writes test folders and phrases to the app's database. folder() returns the new id as a
     * string, which is passed on as a folder argument or, through toInt(), as a parent.
     */
    private val keys = SampleKeys(context)
    /**
     * Tests write here before open() so the page picks the values up when it is built.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * copy() fills it and tests read it back after the copy button, so the page and the test share
     * this one clipboard.
     */
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Set by open() or taken from Main's fragments; v() and every getter built on it fail until it
     * holds a page with a view.
     */
    private lateinit var page: KeyboardPreviewFragment

    /**
     * setup() drives the host through create, start and resume, and commitNow() attaches the page
     * synchronously, so requireView() works as soon as this returns.
     */
    private fun open() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        page = KeyboardPreviewFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        idle()
    }

    /**
     * Advances the paused main looper's clock by ms, default 300, running every task due in that
     * window, delayed ones included, not only what is already due.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Finds a view in the page by id, cast to whatever type the caller names; a wrong type fails
     * only where the value is used.
     */
    private fun <T : View> v(id: Int): T = page.requireView().findViewById(id)
    private val text get() = v<EditText>(R.id.previewEditText).text.toString()
    /**
     * Converts dp to pixels with the display density, truncating the fraction.
     */
    private fun dp(x: Float) = (x * context.resources.displayMetrics.density).toInt()
    private val keyPanel get() = v<ViewGroup>(R.id.alphanumeric_keyboard_layout)
    /**
     * Clicks and then idles, so the effect is in place for the next assertion.
     */
    private fun click(id: Int) = v<View>(id).performClick().also { idle() }

    /** Taps the tile of the phrases pager that shows [label], as a finger on its row. */
    private fun tapTile(label: String) {
        val found = ArrayList<View>()
        // Searches every view the pager holds, not only the page on screen.
        v<ViewPager>(R.id.viewPager).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText matches any view whose text contains label, ignoring case, so only an
        // exact match is kept; first() throws when nothing matches.
        var row = found.first { (it as TextView).text.toString() == label }
        // Climbs from the label to the view whose parent is the RecyclerView, the row item, so the
        // click reaches the row as a finger on it would.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        idle()
    }

    /** Presses the key of the key panel labelled [label]. */
    private fun key(label: String) {
        val found = ArrayList<View>()
        keyPanel.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        // Without the exact match, a lookup of "E" would also catch "space" and "Done", which
        // contain it ignoring case.
        val button = found.first { (it as TextView).text.toString() == label }
        if (label == "\u232B") {
            val now = SystemClock.uptimeMillis()
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        } else button.performClick()
        idle()
    }

    /** A finger on the key panel [dx] px beside the key [label] (right of it when positive), where no key is. */
    private fun gapTap(label: String, dx: Float) {
        val k = ArrayList<View>().also { keyPanel.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
            .first { (it as TextView).text.toString() == label }
        // The key's row: its x and y plus the key's own offsets give the key's place in the panel,
        // which holds only while the row sits directly in the panel.
        val row = k.parent as View
        // A positive dx is measured from the key's right edge, a negative one from its left: a key
        // spanning 200..300 in a row at x 10 gives x 312 for dx 2 and 208 for dx -2.
        val x = row.x + if (dx > 0) k.right + dx else k.left + dx
        // Only a down event is sent, to the panel itself, at the key's vertical middle; no up
        // follows, so the panel must act on the down alone.
        keyPanel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, row.y + k.y + k.height / 2, 0))
        idle()
    }

    /** Presses [k] and ends the touch with a cancel instead of a release. */
    private fun cancelledPress(k: View) {
        val now = SystemClock.uptimeMillis()
        k.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // No release follows the cancel, so anything begun on the down has to end on the cancel
        // itself.
        k.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
    }

    /**
     * Replaces the primary clip with plain text s; the label "t" plays no part.
     */
    private fun copy(s: String) = clipboard.setPrimaryClip(ClipData.newPlainText("t", s))

    @Test
    fun tabsPagesAndPhraseTokens() {
        // Work and House are the two top folders, which become the two icon tabs counted below.
        val work = keys.folder("Work", "📁", 1)
        keys.phrase("Greet", "Hello %CLIPBOARD% {DATE: yyyy}", "#E84393", work)
        // Today is stored with color "-200" and text yyyy; the assertion below expects it to
        // insert the current year, not the letters.
        keys.phrase("Today", "yyyy", "-200", work)
        keys.phrase("Dear", "Dear {{name}}, %CURSOR%bye", "#ffffff", work)
        keys.phrase("Home", "at home", "#ffffff", keys.folder("House", "🏠", 2))
        open()
        val tabs = v<RecyclerView>(R.id.iconsRecyclerView)
        assertEquals(2, tabs.adapter!!.itemCount)
        // The tab at index 1 is House, so the pager moves to page 1.
        tabs.getChildAt(1).performClick()
        idle()
        assertEquals(1, v<ViewPager>(R.id.viewPager).currentItem)
        // Inserts "at home "; every inserted phrase is followed by a space.
        tapTile("Home")
        // Copied after Home and before Greet, so only Greet's %CLIPBOARD% picks it up.
        copy("world")
        tapTile("Greet")
        tapTile("Today")
        val year = DateFormat.format("yyyy", Date()).toString()
        // Built up as "at home " + "Hello world " + year + " " from Greet, then year + " " from
        // Today.
        assertEquals("at home Hello world $year $year ", text)

        // Dear holds {{name}}, so the page shows the placeholder field instead of inserting at
        // once.
        tapTile("Dear")
        val field = v<EditText>(R.id.placeholderEditText)
        assertEquals(View.VISIBLE, field.visibility)
        assertEquals("Provide a value for {{name}}", field.hint.toString())
        "bob".forEach { key(it.toString()) }
        assertEquals("bob", field.text.toString())
        val before = text.length
        key("Done")
        assertEquals("at home Hello world $year $year Dear bob, bye ", text)
        // The caret ends where %CURSOR% stood, after "Dear bob, " and before "bye", not at the end
        // of the text.
        assertEquals(before + "Dear bob, ".length, v<EditText>(R.id.previewEditText).selectionEnd)
        assertEquals(View.GONE, keyPanel.visibility)
    }

    @Test
    fun anUntintedPhraseTileDropsTheTintOfTheRowItReuses() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Builds a phrase row holding a single Folder whose title and color are both the given
        // string.
        fun phrase(color: String) = Workspace().apply { type = PhraseItem.Kind.Phrase; phrases.add(Folder().also { it.title = color; it.color = color }) }
        val adapter = KeyboardAdapter(mutableListOf(phrase("#E84393"), phrase("-200")), false, object : KeyboardListener {
            override fun onKeyboardItemClick(keyboardItem: Workspace, position: Int) {}
            override fun popFolder() {}
            override fun trimFolderStack() {}
        })
        // One holder for position 0's view type, rebound below to both positions, the way
        // RecyclerView reuses a row.
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), adapter.getItemViewType(0))
        val title = holder.itemView.findViewById<TextView>(R.id.pageTextView)
        // The text color the inflated layout gives, captured before any bind.
        val layoutColor = title.currentTextColor
        adapter.onBindViewHolder(holder, 0)
        // The "#E84393" row tints the current drawable of its background.
        assertNotNull(holder.itemView.background.current.colorFilter)
        adapter.onBindViewHolder(holder, 1)
        // Rebinding the same holder to the "-200" row must clear that filter and restore the
        // layout's text color, or a reused row would keep the previous tile's tint.
        assertNull(holder.itemView.background.current.colorFilter)
        assertEquals(layoutColor, title.currentTextColor)
    }

    @Test
    fun subfoldersOpenBackGoesUpOneLevelAndRandomFoldersInsert() {
        prefs.edit().putBoolean("move_back_to_bottom", true).apply()
        val work = keys.folder("Work", "📁", 1)
        keys.phrase("Top", "top", "#ffffff", work)
        // Mail's fourth argument is Work's id, making it a subfolder; Old below sits one level
        // deeper, under Mail.
        val mail = keys.folder("Mail", "📨", 2, work.toInt())
        keys.phrase("Inbox", "inbox", "#ffffff", mail)
        keys.phrase("Archive", "archive", "#ffffff", keys.folder("Old", "🗄", 3, mail.toInt()))
        // Dice goes through the database directly so that pasteInOrder can be set on the
        // SavedItem.
        val dice = keys.db.insertFolder(SavedItem().apply { title = "Dice"; icon = "\ud83c\udfb2"; pasteInOrder = true; createdDate = Date().toString() }).toString()
        keys.phrase("1", "one", "#ffffff", dice)
        keys.phrase("2", "two", "#ffffff", dice)
        keys.phrase("Heads", "heads", "#ffffff", keys.folder("Coin", "\ud83c\udfb2", 5))
        open()
        // Lists the folder titles of the pages on show; top-level titles appear upper-cased, as
        // the expected values show.
        val level = { page.keyboardItems.joinToString { it.folder.title } }
        // Mail, Old, Dice and Coin have no page of their own at the top level.
        assertEquals("WORK, UNCATEGORIZED", level())

        // A folder tile's label is its icon, a space and its title.
        tapTile("📨 Mail")
        assertEquals("Mail", level())
        assertEquals(View.VISIBLE, v<View>(R.id.backImageView).visibility)
        tapTile("🗄 Old")
        assertEquals("Old", level())
        tapTile("Archive")
        // Back goes up one level, to Mail, not to the top.
        click(R.id.backImageView)
        assertEquals("Mail", level())
        click(R.id.backImageView)
        assertEquals("WORK, UNCATEGORIZED", level())
        assertEquals(View.GONE, v<View>(R.id.backImageView).visibility)

        // Dice has pasteInOrder, so three taps give one, two and then one again, wrapping after
        // the last phrase.
        repeat(3) { tapTile("\ud83c\udfb2 DICE") }
        // Coin holds one phrase, so whatever it picks is heads.
        tapTile("\ud83c\udfb2 COIN")
        assertEquals("archive one two one heads ", text)
    }

    @Test
    fun abcKeysTypeShiftPagesAndDismiss() {
        // Selects the Russian letters for the key panel used below.
        prefs.edit().putString("alphanumeric_keyboard_language", "russian").apply()
        keys.phrase("Me", "my name", "#ffffff", "-1")
        open()
        click(R.id.alphanumeric_keyboardButton)
        assertEquals(View.VISIBLE, keyPanel.visibility)
        assertEquals(View.GONE, v<View>(R.id.viewPager).visibility)
        // Opening the panel shrinks it to 380 dp less 75 dp; each term is converted and truncated
        // on its own, matching the integer pixels the layout holds.
        val shrunk = keyPanel.layoutParams.height
        assertEquals(dp(380f) - dp(75f), shrunk)

        key("д"); key("а")
        // The extra idle lets the switch to upper-case labels finish before "Н" is looked up.
        key("\u21e7"); idle()
        // One shift press covers a single letter: Н comes out upper-case, е lower-case.
        key("Н"); key("е")
        key("space"); key("т"); key("\u232B")
        key("\u23ce")
        val shift = ArrayList<View>().also { keyPanel.findViewsWithText(it, "\u21e7", View.FIND_VIEWS_WITH_TEXT) }.first()
        // Two shift clicks in a row keep upper case for both Д and А below.
        shift.performClick(); shift.performClick(); idle()
        key("Д"); key("А")
        key("?123"); key("1")
        assertEquals("даНе \nДА1", text)

        click(R.id.dismiss_alpha_keyboard_imageView)
        assertEquals(View.GONE, keyPanel.visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.viewPager).visibility)
        click(R.id.alphanumeric_keyboardButton)
        // Reopening keeps the same height instead of shrinking it again.
        assertEquals(shrunk, keyPanel.layoutParams.height)
    }

    @Test
    fun searchUndoRedoPasteAndPhoto() {
        val work = keys.folder("Work", "📁", 1)
        keys.phrase("Greet", "Hello there", "#ffffff", work)
        keys.phrase("Bye", "Goodbye", "#ffffff", work)
        // Adds a photo key named cat; its tile inserts an img tag pointing at the path.
        keys.db.insertPhoto(keys.folder("Pics", "\ud83c\udf04", 2), "cat", "/sdcard/cat.png", null)
        open()
        click(R.id.searchImageView)
        assertEquals(View.VISIBLE, v<View>(R.id.searchView).visibility)
        // With search open, the key panel types into the search, which narrows to Greet alone.
        key("g"); key("r")
        assertEquals(listOf("Greet"), page.searchResultAdapter.filteredItems.map { it.title })
        // Return with a single match inserts that phrase.
        key("\u23ce")
        assertEquals("Hello there ", text)
        click(R.id.dismiss_alpha_keyboard_imageView)

        // Undo takes away the whole phrase, and redo brings it back.
        click(R.id.undoPhraseImageView)
        assertEquals("", text)
        click(R.id.redoPhraseImageView)
        assertEquals("Hello there ", text)
        copy("clip")
        // The clipboard's text is inserted with a trailing space, like a phrase.
        click(R.id.pastClipboardImageView)
        tapTile("cat")
        assertEquals("Hello there clip <img src=\"/sdcard/cat.png\" width=\"400\"></img> ", text)
    }

    @Test
    fun enterAfterASearchWithNoMatchInsertsNothing() {
        keys.phrase("Dinner", "Dinner at 7?", "#ffffff", "-1")
        open()
        click(R.id.searchImageView)
        key("q")
        assertEquals(View.VISIBLE, v<View>(R.id.noMatchedPhrasesTextView).visibility)
        // Return with no match must leave the preview empty.
        key("\u23ce")
        assertEquals("", text)
    }

    @Test
    fun redoPutsBackWhatUndoTookAway() {
        keys.phrase("Dinner", "Dinner at 7?", "#ffffff", "-1")
        keys.phrase("Thanks", "Thanks a lot", "#ffffff", "-1")
        open()
        tapTile("Dinner"); tapTile("Thanks")
        // Undo removes only the last phrase, Thanks.
        click(R.id.undoPhraseImageView)
        assertEquals("Dinner at 7? ", text)
        click(R.id.redoPhraseImageView)
        assertEquals("Dinner at 7? Thanks a lot ", text)
        click(R.id.undoPhraseImageView); click(R.id.undoPhraseImageView)
        assertEquals("", text)
        // After two undos, two redos restore both phrases in their first order.
        click(R.id.redoPhraseImageView); click(R.id.redoPhraseImageView)
        assertEquals("Dinner at 7? Thanks a lot ", text)
    }

    @Test
    fun gapsActAsTheNearestKeyAndACancelledDeleteStops() {
        open()
        click(R.id.alphanumeric_keyboardButton)
        // The preview holds "abcd" here.
        key("a"); key("b"); key("c"); key("d")
        gapTap("\u232B", 2f)
        gapTap("\u21e7", -2f)
        key("E")
        assertEquals("abcE", text)
        cancelledPress(ArrayList<View>().also { keyPanel.findViewsWithText(it, "\u232B", View.FIND_VIEWS_WITH_TEXT) }.first())
        click(R.id.dismiss_alpha_keyboard_imageView)
        // The page's own delete button, pressed and cancelled while the panel is hidden.
        cancelledPress(v(R.id.deleteCharImageView))
        idle()
        // "abcE" loses exactly one character per cancelled press and none during the idles, so a
        // cancel stops deleting.
        assertEquals("ab", text)
    }

    @Test
    fun anEmptyClipboardInsertsNothing() {
        keys.phrase("Note", "Note: %CLIPBOARD% end", "#ffffff", "-1")
        open()
        // With nothing on the clipboard, %CLIPBOARD% becomes empty, leaving two spaces between
        // "Note:" and "end".
        tapTile("Note")
        // The paste button adds nothing, not even a space.
        click(R.id.pastClipboardImageView)
        assertEquals("Note:  end ", text)
    }

    @Test
    fun copyAndClearThePreviewText() {
        keys.phrase("Me", "my name", "#ffffff", "-1")
        open()
        copy("before")
        // Copying an empty preview leaves the clipboard as it was.
        click(R.id.copyPreviewTextButton)
        assertEquals("before", clipboard.primaryClip!!.getItemAt(0).text)
        tapTile("Me")
        click(R.id.copyPreviewTextButton)
        // The copied text keeps the trailing space the phrase was inserted with.
        assertEquals("my name ", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
        click(R.id.clearPreviewTextButton)
        assertEquals("", text)
        // The first element of the last logged pair is the event name.
        assertEquals("clear_preview_text_in_preview", FirebaseAnalytics.getInstance(context).events.last().first)
    }

    @Test
    fun settingsChangedOnTheSettingsPageShowOnReturnToThePreview() {
        // commit() writes synchronously, before Main is built; onboarding is marked seen and the
        // installing screen is off.
        prefs.edit().putBoolean("FIRST_OPEN_ONBOARDING_SEEN", true).putBoolean("SHOW_INSTALLING_SCREEN", false).commit()
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        nav.selectedItemId = R.id.navigation_preview
        idle()
        // The single preview fragment Main holds, kept in page so v() works on it.
        page = main.supportFragmentManager.fragments.filterIsInstance<KeyboardPreviewFragment>().single()
        nav.selectedItemId = R.id.navigation_settings
        idle()
        // Changed while the preview fragment already exists, so the checks below show the page
        // reapplies settings on return, not only when created.
        prefs.edit().putString("theme", "dark").putString("keyboard_height", "1.15").commit()
        nav.selectedItemId = R.id.navigation_preview
        idle()
        val background = v<View>(R.id.lazyboardKeyboardLayout).background as android.graphics.drawable.ColorDrawable
        assertEquals(ContextCompat.getColor(context, R.color.darkBGColor), background.color)
        // The expected height comes from the same settings class, after the change.
        val heights = KeyboardSettings(context).SettingsActions().getKeyboardHeights()
        assertEquals(heights.first.toInt(), v<View>(R.id.viewPager).layoutParams.height)
    }

    @Test
    fun themeAndHeightSettingsApply() {
        prefs.edit().putString("theme", "dark").putString("keyboard_height", "1.15").apply()
        keys.phrase("Me", "my name", "#ffffff", "-1")
        open()
        // Expected heights from the same preferences: first for the pager, third for the icon row.
        val heights = KeyboardSettings(context).SettingsActions().getKeyboardHeights()
        assertEquals(heights.first.toInt(), v<View>(R.id.viewPager).layoutParams.height)
        assertEquals(heights.third.toInt(), v<View>(R.id.iconsRecyclerView).layoutParams.height)
        val background = v<View>(R.id.lazyboardKeyboardLayout).background as android.graphics.drawable.ColorDrawable
        assertEquals(ContextCompat.getColor(context, R.color.darkBGColor), background.color)
        assertEquals(ContextCompat.getColor(context, R.color.darkTextColor), v<TextView>(R.id.headerText).currentTextColor)
        // Keeps the height check from passing with both sides zero.
        assertTrue(heights.first > 0)
    }
}
