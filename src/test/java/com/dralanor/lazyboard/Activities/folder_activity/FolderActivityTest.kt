/*
 * Exercises FolderActivity under Robolectric against a real DatabaseHelper, checking both the list
 * the activity shows and the rows it writes to the folders, phrases and photos tables. The setup
 * of each test inserts a small tree: a trash folder registered with SpecialFolders, folder F
 * holding subfolder S and the phrases alpha and beta, and media folder M with two photo rows whose
 * paths don't exist on disk. Tests open the activity with the folder row and its parent id as
 * extras, act through clicks, menu items and the activity's item callbacks, then verify with raw
 * SQL through query. Moves are answered by building the real SelectFolderActivity from the started
 * intent and handing its result back to the activity.
 */
package com.dralanor.lazyboard.Activities.folder_activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.StrictMode
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.backup.DatabaseHelper
import app.backup.KeyboardSettings
import app.backup.SpecialFolders
import app.folder.refreshList
import app.model.Folder
import app.model.SavedItem
import com.dralanor.lazyboard.Activities.FolderIconsActivity
import com.dralanor.lazyboard.Activities.PremiumActivity
import com.dralanor.lazyboard.Activities.SelectFolderActivity
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Date

/** The folder screen on a tree: folder F (subfolder S, phrases alpha and beta), media folder M (2 photos). */
@RunWith(RobolectricTestRunner::class)
class FolderActivityTest {
    /**
     * Ids are kept as strings because query and the activity's extras take them that way; folder
     * converts the numeric id returned by insertFolder.
     */
    private lateinit var ctx: android.app.Application
    private lateinit var db: DatabaseHelper
    private lateinit var f: String
    private lateinit var s: String
    private lateinit var m: String
    private lateinit var trash: String

    /**
     * Stamps the folder with the current time and inserts it under the numeric parent id, 0 for
     * the top level.
     */
    private fun folder(title: String, icon: String, parent: Int) =
        db.insertFolder(SavedItem().apply { this.title = title; this.icon = icon; createdDate = Date().toString() }, parent).toString()

    /**
     * The text is the title plus " text", and createdDate comes from the given millis, so a larger
     * value makes a later phrase; beta gets a larger value than alpha, and the tests expect alpha
     * listed first.
     */
    private fun phrase(title: String, folderId: String, time: Long) =
        db.insertPhrase(Folder().apply { this.title = title; text = "$title text"; createdDate = Date(time).toString() }, folderId)

    /**
     * Returns column 0 of every row, with SQL nulls as empty strings; use closes the cursor even
     * when an assertion is thrown.
     */
    private fun query(sql: String, vararg args: String): List<String> =
        db.readableDatabase.rawQuery(sql, args).use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) ?: "" } }

    @Before
    fun tree() {
        ctx = RuntimeEnvironment.getApplication()
        db = DatabaseHelper(ctx, null)
        // Free mode is the starting state, since the free limit changes which rows the list shows.
        MyApplication.isPro = false
        // Created first and registered, so the activity and the folder picker treat this folder as
        // the trash.
        trash = folder("Trash", "\uD83D\uDDD1\uFE0F", 0)
        SpecialFolders.setTrashFolderId(ctx, trash)
        f = folder("F", "📁", 0)
        s = folder("S", "📂", f.toInt())
        phrase("alpha", f, 1_000_000_000_000)
        phrase("beta", f, 1_100_000_000_000)
        m = folder("M", "\uD83C\uDF04", 0)
        // Only database rows are needed here; nothing reads files at these paths.
        db.insertPhoto(m, "one", "/none/1.png", null)
        db.insertPhoto(m, "two", "/none/2.png", null)
    }

    @After
    fun free() { MyApplication.isPro = false }

    private fun open(id: String, vararg extras: Pair<String, Boolean>): FolderActivity {
        // The full row is passed, so an id that isn't in the table fails the test right here.
        val row = db.getFolder(id)!!
        val intent = Intent(ctx, FolderActivity::class.java).putExtra("folder", row).putExtra("parentFolderId", row.parentFolderId.toInt())
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup takes the activity through create, start and resume before the test touches it.
        return Robolectric.buildActivity(FolderActivity::class.java, intent).setup().get()
    }

    /**
     * Counts adapter rows, which can include rows that aren't items, such as the upgrade row in
     * freeLimitShowsUpgradeRowAndOpensPremium.
     */
    private fun rows(a: FolderActivity) = a.findViewById<RecyclerView>(R.id.phrasesFolderRecyclerView).adapter!!.itemCount

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the confirmed action posts, so the database and the list are updated
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers a started SelectFolderActivity by tapping the target titled [title]. */
    private fun moveTo(a: FolderActivity, title: String) {
        val started = shadowOf(a).nextStartedActivity
        assertEquals(SelectFolderActivity::class.java.name, started.component!!.className)
        val picker = Robolectric.buildActivity(SelectFolderActivity::class.java, started).setup().get()
        val list = picker.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        val labels = List(list.adapter.count) { list.adapter.getItem(it).toString() }
        // The picker must offer neither the media folder M nor the trash as a move target.
        assertTrue(labels.none { it.endsWith(" M") || it.endsWith("Trash") })
        // Clicks the first label ending with the wanted title, e.g. "S" picks the subfolder row.
        list.performItemClick(null, labels.indexOfFirst { it.endsWith(title) }, 0)
        // Delivers the picker's own result intent to the activity as if the system returned it.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).resultIntent)
    }

    @Test
    fun opensFolderMediaFolderAndEmptyFolder() {
        val a = open(f)
        // Three rows: the subfolder first, then the phrases in creation order.
        assertEquals(3, rows(a))
        assertEquals(listOf("S", "alpha", "beta"), a.visibleItems.map { it.title })
        assertEquals(2, open(m, "isMediaFolder" to true).visibleItems.size)
        // S has no children, so the empty state and its default text are visible.
        val empty = open(s)
        assertEquals(View.VISIBLE, empty.emptyStateLayout.visibility)
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyDefaultTextView).visibility)
    }

    @Test
    fun newFoldersGetDefaultNameIconAndSortableTime() {
        // Without a "folder" extra the activity creates a new folder; the loop covers the random
        // and the media kind with the icon each should get.
        for ((flag, icon) in listOf("isRandom" to "\uD83C\uDFB2", "isMediaFolder" to "\uD83C\uDF04")) {
            val intent = Intent(ctx, FolderActivity::class.java).putExtra("foldersCount", 4).putExtra(flag, true)
            val a = Robolectric.buildActivity(FolderActivity::class.java, intent).setup().get()
            val row = db.getFolder(a.currentFolder.folderId)!!
            assertEquals(icon, row.icon)
            // The count extra 4 becomes the title suffix, e.g. the random kind is titled with the
            // capital_folder string plus " 4".
            assertEquals(ctx.getString(if (flag == "isRandom") R.string.capital_folder else R.string.capital_media) + " 4", row.title)
            // The stored createdDate must parse back to positive millis, so the new folder can be
            // sorted by time.
            assertTrue(KeyboardSettings(ctx).SettingsActions().getTimestampMillis(row.createdDate) > 0)
        }
    }

    @Test
    fun renameChangeIconAndPasteInOrder() {
        val a = open(f)
        a.findViewById<TextInputEditText>(R.id.folderNameEditText).setText("Work")
        a.findViewById<AppCompatTextView>(R.id.folderIconTextView).performClick()
        val started = shadowOf(a).nextStartedActivity
        val picker = Robolectric.buildActivity(FolderIconsActivity::class.java, started).setup().get()
        val grid = picker.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        // The picker's grid only creates view holders once it is measured and laid out; 1000 px
        // each way gives room for position 7.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1000, 1000)
        grid.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        assertTrue(picker.isFinishing)
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // UNION ALL keeps the order of its two selects, so the list is the title first and the
        // icon second.
        assertEquals(listOf("Work", "🏠"), query("SELECT title FROM folders WHERE folderId = ? UNION ALL SELECT icon FROM folders WHERE folderId = ?", f, f))

        val random = folder("R", "\uD83C\uDFB2", 0)
        val r = open(random, "isRandom" to true)
        // Random folders keep their fixed icon, so the icon picker can't be opened.
        assertTrue(!r.findViewById<View>(R.id.folderIconTextView).isEnabled)
        r.findViewById<AppCompatCheckBox>(R.id.pastByOrderCheckBox).performClick()
        // Ticking the checkbox writes the flag straight to the row as 1.
        assertEquals(listOf("1"), query("SELECT pastByOrder FROM folders WHERE folderId = ?", random))
    }

    @Test
    fun moveThroughSelectFolderActivity() {
        val a = open(f)
        // A long click on row 1, alpha, starts selection with that one item.
        a.onItemLongClick(1)
        shadowOf(a).clickMenuItem(R.id.menu_move)
        moveTo(a, "S")
        assertEquals(listOf(s), query("SELECT folderId FROM phrases WHERE title = 'alpha'"))
        assertEquals(listOf("S", "beta"), a.visibleItems.map { it.title })
        // A completed move also ends selection mode.
        assertTrue(!a.isSelecting)
    }

    @Test
    fun trashRestoreEraseAndEraseAll() {
        val a = open(f)
        // Selects S (row 0) and beta (row 2), so one folder and one phrase go to the trash
        // together.
        a.onItemLongClick(0)
        a.onItemClick(2)
        shadowOf(a).clickMenuItem(R.id.menu_remove)
        confirm()
        // Removing from a normal folder only reparents rows into the trash; nothing is deleted
        // yet.
        assertEquals(listOf(trash), query("SELECT parentFolderId FROM folders WHERE folderId = ?", s))
        assertEquals(listOf(trash), query("SELECT folderId FROM phrases WHERE title = 'beta'"))

        val t = open(trash)
        assertEquals(listOf("S", "beta"), t.visibleItems.map { it.title })
        // The first button on a trash row restores it, here beta, through the folder picker.
        t.onFirstButtonClick(1)
        moveTo(t, "F")
        assertEquals(listOf(f), query("SELECT folderId FROM phrases WHERE title = 'beta'"))
        // gamma sits inside S, which is itself in the trash, so only erasing S can remove it.
        phrase("gamma", s, 1_200_000_000_000)
        phrase("delta", trash, 1_300_000_000_000)
        refreshList(t)
        // After the reload the trash shows S and delta, so row 1 is delta and the second button
        // erases it for good.
        t.onSecondButtonClick(1)
        confirm()
        assertEquals(listOf<String>(), query("SELECT title FROM phrases WHERE title = 'delta'"))
        db.moveFolder(m, trash)
        refreshList(t)
        // Remove with nothing selected in the trash erases all of it: S with gamma, and M with its
        // photo rows.
        shadowOf(t).clickMenuItem(R.id.menu_remove)
        confirm()
        // Matches S itself or anything still parented to the trash; both must be gone.
        assertEquals(listOf<String>(), query("SELECT folderId FROM folders WHERE folderId = ? OR parentFolderId = ?", s, trash))
        assertEquals(listOf<String>(), query("SELECT photo_id FROM photos"))
        assertEquals(listOf<String>(), query("SELECT title FROM phrases WHERE title = 'gamma'"))
        assertEquals(View.VISIBLE, t.emptyStateLayout.visibility)
    }

    @Test
    fun addPhotoAndRenameIt() {
        val a = open(m, "isMediaFolder" to true)
        a.findViewById<View>(R.id.fab).performClick()
        val pick = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // A 4×4 PNG encoded in memory, served through the content resolver instead of a real file.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://photos/1")
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        // The import completes asynchronously, so this polls up to 1000 times, sleeping 20 ms and
        // draining the main looper each time, about 20 s at most.
        repeat(1000) { if (a.visibleItems.size < 3) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(3, a.visibleItems.size)
        // The new photo has an empty title, and its row points at a copy that now exists on disk.
        val path = query("SELECT photo_path FROM photos WHERE mediaId = ? AND photo_title = ''", m).single()
        assertTrue(java.io.File(path).exists())

        // Photo items carry their path as text; tapping one opens the rename dialog.
        a.onItemClick(a.visibleItems.indexOfFirst { it.text == path })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (findEdit(dialog.window!!.decorView)!!).setText("three")
        confirm()
        assertEquals(listOf("three"), query("SELECT photo_title FROM photos WHERE photo_path = ?", path))
    }

    /**
     * Depth-first search, checking each view before its children; returns the first match or null.
     */
    private fun findView(v: View, match: (View) -> Boolean): View? = if (match(v)) v else
        (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findView(g.getChildAt(it), match) } }

    private fun findEdit(v: View) = findView(v) { it is android.widget.EditText } as android.widget.EditText?

    @Test
    fun deletingThreePhotosInArabicAsksToDelete() {
        db.insertPhoto(m, "three", "/none/3.png", null)
        val locale = java.util.Locale.getDefault()
        // Arabic as default locale, where number formatting can produce digits other than the
        // ASCII ones.
        java.util.Locale.setDefault(java.util.Locale("ar"))
        try {
            val a = open(m, "isMediaFolder" to true)
            a.onItemLongClick(0); a.onItemClick(1); a.onItemClick(2)
            shadowOf(a).clickMenuItem(R.id.menu_remove)
            // The dialog text must begin with the delete string, a space, the digit 3 and a space,
            // so the count of three survives the locale.
            val text = ctx.getString(R.string.delete) + " 3 "
            assertTrue(findView(ShadowDialog.getLatestDialog().window!!.decorView) { (it as? android.widget.TextView)?.text?.startsWith(text) == true } != null)
            confirm()
            assertEquals(listOf<String>(), query("SELECT photo_id FROM photos"))
        } finally {
            // Restored in finally, so later tests don't run in Arabic when an assertion fails.
            java.util.Locale.setDefault(locale)
        }
    }

    @Test
    fun searchThenSelectMovesTheShownItem() {
        val a = open(f)
        val search = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("bet", false)
        a.onItemLongClick(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("beta"), a.visibleItems.map { it.title })
        // Select all takes only the shown item, so the count is 1 and not every phrase in F.
        shadowOf(a).clickMenuItem(R.id.select_all)
        assertEquals(1, a.keysAdapter.selectedItemCount)
        shadowOf(a).clickMenuItem(R.id.menu_move)
        val started = shadowOf(a).peekNextStartedActivity()
        // With a single phrase selected, the move intent's "folders" extra is an empty list.
        assertEquals(listOf<String>(), started.getStringArrayListExtra("folders"))
        moveTo(a, "S")
        assertEquals(listOf(s), query("SELECT folderId FROM phrases WHERE title = 'beta'"))
        // alpha was hidden by the search, so it must stay in F.
        assertEquals(listOf(f), query("SELECT folderId FROM phrases WHERE title = 'alpha'"))
    }

    @Test
    fun dragOrderIsKeptAfterReload() {
        val a = open(f)
        shadowOf(a).clickMenuItem(R.id.menu_drag)
        // Moves beta (position 2) above alpha (position 1); the new order must be stored, since
        // refreshList reloads from the database.
        a.keysAdapter.moveItem(2, 1)
        refreshList(a)
        assertEquals(listOf("S", "beta", "alpha"), a.visibleItems.map { it.title })
        // Exactly one decoration stays attached after drag mode and the reload.
        assertEquals(1, a.recyclerView.itemDecorationCount)
    }

    @Test
    fun refreshClosesItsCursors() {
        // Collecting garbage first flushes leaks from earlier tests, so they aren't reported here.
        repeat(2) { System.gc(); System.runFinalization() }
        val leaks = java.util.Collections.synchronizedList(mutableListOf<String>())
        val listener = StrictMode.OnVmViolationListener { leaks += "${it.message}" }
        // Reports leaked SQLite objects to the listener on the reporting thread itself, via the
        // Runnable::run executor, instead of crashing.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, listener).build())
        try {
            refreshList(open(f))
            // Unclosed cursors are only reported when finalized, so the refresh's leftovers must
            // be collected while the policy is on.
            repeat(2) { System.gc(); System.runFinalization() }
        } finally {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
        }
        // Only leaks on this database whose SQL matches the three list queries count, e.g. one
        // with "parentFolderId = ?".
        assertEquals(listOf<String>(), leaks.filter { db.readableDatabase.path in it && Regex("parentFolderId = \\?|phrases WHERE folderId|photos WHERE mediaId").containsMatchIn(it) })
    }

    @Test
    fun freeLimitShowsUpgradeRowAndOpensPremium() {
        // Four more phrases in S pass the free limit; F's list then has one more row than its
        // three items, the upgrade row.
        for (i in 0 until 4) phrase("p$i", s, 1_000_000_000_000)
        val a = open(f)
        assertEquals(4, rows(a))
        a.onUpgradeClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // While over the limit, the add button also leads to PremiumActivity.
        a.findViewById<View>(R.id.fab).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        MyApplication.isPro = true
        refreshList(a)
        // With Pro on, the upgrade row goes away and only S, alpha and beta remain.
        assertEquals(3, rows(a))
    }

    @Test
    fun addSubfolderFromTheAddButton() {
        val a = open(f)
        a.findViewById<View>(R.id.fab).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val started = shadowOf(a).nextStartedActivity
        val sub = Robolectric.buildActivity(FolderActivity::class.java, started).setup().get()
        assertEquals(listOf(f), query("SELECT parentFolderId FROM folders WHERE folderId = ?", sub.currentFolder.folderId))
        // The new folder is named with the capital_folder string plus " 2".
        assertEquals(ctx.getString(R.string.capital_folder) + " 2", sub.currentFolder.title)
    }
}
