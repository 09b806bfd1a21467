/*
 * Checks DateAndTimeActivity, which stores a chosen date format as a phrase. One test opens it for
 * a folder and saves a picked row; the other opens an existing key and saves it as it stands. Both
 * read the outcome straight from the phrases table through rows().
 */
package com.dralanor.lazyboard.Activities

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.backup.DatabaseHelper
import app.model.Folder
import app.model.SavedItem
import com.dralanor.lazyboard.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DateAndTimeActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun rows(): List<List<String>> {
        // Reads phraseId, title, phrase, color and folderId of every stored phrase, each as a
        // string.
        val cursor = DatabaseHelper(context, null).readableDatabase
            .rawQuery("SELECT phraseId, title, phrase, color, folderId FROM phrases", null)
        val rows = ArrayList<List<String>>()
        while (cursor.moveToNext()) rows.add((0..4).map { cursor.getString(it) })
        cursor.close()
        return rows
    }

    @Test
    fun theChosenFormatIsSavedAsADateKeyInTheFolder() {
        val intent = Intent(context, DateAndTimeActivity::class.java).putExtra("folder", SavedItem().apply { folderId = "5" })
        val activity = Robolectric.buildActivity(DateAndTimeActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.dateTimeRecyclerView)
        // Measuring and laying out by hand creates the row views; findViewHolderForAdapterPosition
        // returns null for a position not laid out.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        activity.findViewById<View>(R.id.saveDateTimeKey).performClick()

        val row = rows().single()
        // drop(1) skips the generated id; the row at position 2 stores the ISO date format with
        // color "-200" in folder 5.
        assertEquals(listOf(context.getString(R.string.date_format_iso_date), "yyyy-MM-dd", "-200", "5"), row.drop(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anExistingDateKeyOpensWithItsFormatSelected() {
        DatabaseHelper(context, null).insertPhrase(Folder().apply { title = "Day"; text = "EEEE"; color = "-200" })
        val phrase = DatabaseHelper(context, null).getPhrase(rows().single()[0])
        val intent = Intent(context, DateAndTimeActivity::class.java).putExtra("phrase", phrase)
        val activity = Robolectric.buildActivity(DateAndTimeActivity::class.java, intent).setup().get()
        // Runs the main looper's pending work before Save is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.saveDateTimeKey).performClick()

        // Same id and still one row, so saving updates the key; its title becomes the day format's
        // name and its folder "-1".
        assertEquals(listOf(phrase!!.id, context.getString(R.string.date_format_day), "EEEE", "-200", "-1"), rows().single())
    }
}
