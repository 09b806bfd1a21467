/*
 * Tests PhraseActivity, the editor for one phrase: creating one in a folder, editing one opened by
 * id or as an object, picking colors, the save button's enabled state, the leave-or-stay prompt,
 * inserting variables and keeping a draft across recreation. Each test builds the activity from an
 * intent carrying "folder", "phraseId" or "phrase" and acts on its views. It then reads the
 * phrases table through rows() to see what Save stored.
 */
package com.dralanor.lazyboard.Activities

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import app.backup.DatabaseHelper
import app.model.Folder
import app.model.SavedItem
import com.dralanor.lazyboard.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhraseActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun intent() = Intent(context, PhraseActivity::class.java)
    /**
     * setup() takes the activity through resume; the controller is returned so a test can recreate
     * it.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(PhraseActivity::class.java, intent).setup()
    private fun PhraseActivity.text() = findViewById<EditText>(R.id.phraseText)
    private fun PhraseActivity.title() = findViewById<EditText>(R.id.phraseTitle)
    private fun PhraseActivity.save() = findViewById<Button>(R.id.saveKey)

    /** title, phrase, color, folderId of every stored phrase */
    private fun rows(): List<List<String>> {
        val cursor = DatabaseHelper(context, null).readableDatabase
            .rawQuery("SELECT title, phrase, color, folderId FROM phrases", null)
        val rows = ArrayList<List<String>>()
        while (cursor.moveToNext()) rows.add((0..3).map { cursor.getString(it) })
        cursor.close()
        return rows
    }

    /**
     * Stores one phrase in folder "3" with color #44BD32 and returns its id, read from the first
     * row, the only one in a fresh test's table.
     */
    private fun insertPhrase(): String {
        DatabaseHelper(context, null).insertPhrase(Folder().apply {
            title = "Hi"; text = "Hello there"; color = "#44BD32"; createdDate = "Thu Dec 17 10:00:00 UTC 2026"
        }, "3")
        return DatabaseHelper(context, null).readableDatabase.rawQuery("SELECT phraseId FROM phrases", null)
            .use { it.moveToFirst(); it.getString(0) }
    }

    @Test
    fun newPhraseIsSavedInTheFolderItWasOpenedFor() {
        val activity = start(intent().putExtra("folder", SavedItem().apply { folderId = "7" })).get()
        activity.title().setText("Greeting")
        activity.text().setText("Good morning")
        // The color2 swatch stores as #9C88FF.
        activity.findViewById<Button>(R.id.color2).performClick()
        activity.save().performClick()

        // A single row, placed in folder 7 from the intent's folder.
        assertEquals(listOf(listOf("Greeting", "Good morning", "#9C88FF", "7")), rows())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCustomColorComesFromThePicker() {
        val activity = start(intent()).get()
        activity.text().setText("Tinted")
        activity.findViewById<View>(R.id.pickColorButton).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Called directly instead of through the picker's view; the opaque 0xFF123456 is stored
        // without its alpha, as "#123456".
        activity.onColorChanged(0xFF123456.toInt())
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // After the dialog closes, the pick button shows the chosen color.
        assertEquals(0xFF123456.toInt(), (activity.findViewById<View>(R.id.pickColorButton).background as ColorDrawable).color)
        activity.save().performClick()
        assertEquals("#123456", rows().single()[2])
    }

    @Test
    fun phraseFromTheFolderScreenIsShownAndUpdated() {
        val id = insertPhrase()
        // Given both an id and a folder, the phrase is loaded from the database and stays in
        // folder 3.
        val activity = start(intent().putExtra("phraseId", id).putExtra("folder", SavedItem().apply { folderId = "3" })).get()
        assertEquals("Hi", activity.title().text.toString())
        assertEquals("Hello there", activity.text().text.toString())
        // The stored #44BD32 is the color4 swatch, which is marked with ✓.
        assertEquals("✓", activity.findViewById<Button>(R.id.color4).text.toString())

        activity.text().setText("Hello again")
        activity.save().performClick()
        // Still one row, so Save updated the phrase instead of adding one.
        assertEquals(listOf(listOf("Hi", "Hello again", "#44BD32", "3")), rows())
    }

    @Test
    fun phraseFromTheKeysListIsUpdatedUncategorized() {
        val id = insertPhrase()
        val phrase = DatabaseHelper(context, null).getPhrase(id)
        // Passed as an object, with no folder extra.
        val activity = start(intent().putExtra("phrase", phrase)).get()
        assertEquals("Hello there", activity.text().text.toString())
        activity.title().setText("Hey")
        activity.save().performClick()
        // Saved without a folder, it moves to "-1" though it was stored in "3".
        assertEquals(listOf(listOf("Hey", "Hello there", "#44BD32", "-1")), rows())
    }

    @Test
    fun unknownIdShowsTheErrorAndCloses() {
        // No phrase has id 42 in a fresh database.
        val activity = start(intent().putExtra("phraseId", "42")).get()
        assertTrue(activity.isFinishing)
        assertEquals(context.getString(R.string.there_is_an_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveIsOffWhileTheTextIsEmpty() {
        val activity = start(intent()).get()
        assertFalse(activity.save().isEnabled)
        activity.title().setText("Only a title")
        // A title alone doesn't enable Save; only the phrase text counts.
        assertFalse(activity.save().isEnabled)
        activity.text().setText("x")
        assertTrue(activity.save().isEnabled)
        activity.text().setText("")
        // Emptying the text turns Save off again.
        assertFalse(activity.save().isEnabled)
    }

    @Test
    fun leavingWithUnsavedChangesAsksLeaveOrStay() {
        val activity = start(intent()).get()
        activity.onBackPressedDispatcher.onBackPressed()
        // An untouched editor closes on back without asking.
        assertTrue("no changes: closes at once", activity.isFinishing)

        val edited = start(intent()).get()
        edited.text().setText("draft")
        edited.onBackPressedDispatcher.onBackPressed()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button keeps the editor open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(edited.isFinishing)
        // Up navigation asks the same question; the positive button leaves without saving.
        edited.onSupportNavigateUp()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(edited.isFinishing)
        assertEquals(emptyList<List<String>>(), rows())
    }

    @Test
    fun variablesAreInsertedAtTheCursor() {
        val activity = start(intent()).get()
        activity.text().setText("Hello world")
        // Puts the caret right after "Hello".
        activity.text().setSelection(5)
        activity.findViewById<Button>(R.id.addVariable).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val click = shadowOf(popup).onMenuItemClickListener
        click.onMenuItemClick(popup.menu.findItem(1))
        // Item 1 inserts %CLIPBOARD% at the caret and item 2 puts %CURSOR% right after it, so each
        // insertion moves the caret past its text.
        click.onMenuItemClick(popup.menu.findItem(2))
        assertEquals("Hello%CLIPBOARD%%CURSOR% world", activity.text().text.toString())

        // Item 0 inserts {{name}} and selects "name", so typing replaces it.
        click.onMenuItemClick(popup.menu.findItem(0))
        assertEquals("Hello%CLIPBOARD%%CURSOR%{{name}} world", activity.text().text.toString())
        assertEquals("name", activity.text().text.substring(activity.text().selectionStart, activity.text().selectionEnd))

        // the date format comes back from the date and time screen
        activity.text().setSelection(activity.text().length())
        // Item 3 starts DateAndTimeActivity for a result instead of inserting at once.
        click.onMenuItemClick(popup.menu.findItem(3))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DateAndTimeActivity::class.java.name, started.intent.component!!.className)
        // The returned "format" HH:mm is inserted at the caret, here the end, wrapped as {DATE:
        // HH:mm}.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("format", "HH:mm"))
        assertTrue(activity.text().text.toString().endsWith(" world{DATE: HH:mm}"))
    }

    @Test
    fun theDraftSurvivesRecreation() {
        val controller = start(intent())
        controller.get().title().setText("Kept title")
        controller.get().text().setText("Kept text")
        controller.get().findViewById<Button>(R.id.color9).performClick()
        // The activity is rebuilt from saved state; the idle lets posted work finish.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()

        val activity = controller.get()
        assertEquals("Kept title", activity.title().text.toString())
        assertEquals("Kept text", activity.text().text.toString())
        // The color9 choice survives, Save stays enabled since the text is kept, and the draft
        // still counts as unsaved.
        assertEquals("✓", activity.findViewById<Button>(R.id.color9).text.toString())
        assertTrue(activity.save().isEnabled)
        assertTrue(activity.hasUnsavedChanges)
    }
}
