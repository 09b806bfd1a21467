/*
 * Drives the keys list page of Main end to end under Robolectric: it starts the activity, taps
 * rows, menus and buttons, and then checks the intents started, the dialogs, the toasts and the
 * database rows. Each open() builds a fresh Main over the same database and preferences, so
 * calling it again shows what survives a relaunch. Rows are read only after the RecyclerView is
 * measured and laid out. The main looper is idled after each action, because the fragment posts
 * its work there. MyApplication.isPro is a static flag that a test may switch on, so it is reset
 * after each test.
 */
package app.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.backup.CsvBackup
import app.backup.DatabaseHelper
import app.backup.DragCallback
import app.backup.SpecialFolders
import app.model.Folder
import app.model.PhraseItem
import com.dralanor.lazyboard.Activities.DateAndTimeActivity
import com.dralanor.lazyboard.Activities.Main
import com.dralanor.lazyboard.Activities.PhraseActivity
import com.dralanor.lazyboard.Activities.PremiumActivity
import com.dralanor.lazyboard.Activities.SelectFolderActivity
import com.dralanor.lazyboard.Activities.folder_activity.FolderActivity
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import app.model.SavedItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class KeysListFragmentTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var activity: AppCompatActivity
    /**
     * Kept so that one test can pause, stop and destroy the activity while a background replace is
     * still running.
     */
    private lateinit var controller: ActivityController<Main>

    @After
    fun resetPremium() {
        // The flag is static and would otherwise carry into the next test.
        MyApplication.isPro = false
    }

    /**
     * Runs everything queued on the main looper, so posted UI updates are done before the
     * assertions run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts Main as a returning user does (onboarding seen, installing page shown): page 0 is the keys list. */
    private fun open(intent: Intent? = null): KeysListFragment {
        // commit() writes at once, so Main reads both flags on its first start and skips
        // onboarding.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("FIRST_OPEN_ONBOARDING_SEEN", true).putBoolean("SHOW_INSTALLING_SCREEN", false).commit()
        controller = Robolectric.buildActivity(Main::class.java, intent ?: Intent(context, Main::class.java)).setup()
        activity = controller.get()
        idle()
        // single() throws if the page is missing or present twice.
        return activity.supportFragmentManager.fragments.filterIsInstance<KeysListFragment>().single()
    }

    private fun db() = DatabaseHelper(context, null)

    /**
     * Folder "-1" makes the phrase one of the top-level keys, and the date feeds the list's time
     * ordering.
     */
    private fun addPhrase(title: String, text: String = title, folderId: String = "-1", date: Date = Date()) =
        db().insertPhrase(Folder().also { it.title = title; it.text = text; it.createdDate = date.toString() }, folderId)

    private fun titles(f: KeysListFragment) = f.visiblePhrases.map { it.title }

    /**
     * A RecyclerView binds view holders only after measure and layout. The 480×4000 px size is
     * meant to be tall enough for every row here, otherwise findViewHolderForAdapterPosition
     * returns null and !! throws.
     */
    private fun row(f: KeysListFragment, position: Int): View {
        val rv = f.requireView().findViewById<RecyclerView>(R.id.my_recycler_view)
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 4000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Picks an entry of the "+" popup as a user would: tap the button, then the menu row. */
    private fun pickAddMenuEntry(f: KeysListFragment, position: Int) {
        f.requireView().findViewById<View>(R.id.fab).performClick()
        idle()
        // The popup is the last window handed to the shadowed window manager.
        val popup = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.last()
        val list = popup.findViewsOfType(ListView::class.java).first()
        // A null view still reaches the list's item click listener, which is what the menu reacts
        // to.
        list.performItemClick(null, position, list.adapter.getItemId(position))
        idle()
    }

    /**
     * Depth-first search that includes the view itself and then each child of a ViewGroup.
     */
    private fun <T : View> View.findViewsOfType(type: Class<T>): List<T> =
        if (type.isInstance(this)) listOf(type.cast(this)!!)
        else if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).findViewsOfType(type) }
        else emptyList()

    /**
     * The cast throws if the latest dialog is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun firstOpenMakesTrashClipboardAndTemplatesOnceAndListsTopLevel() {
        val f = open()
        val trashId = SpecialFolders.trashFolderId(context)
        assertTrue(trashId.isNotEmpty() && SpecialFolders.clipboardFolderId(context).isNotEmpty())
        assertEquals(listOf("Clipboard", "Email templates", "My home address"), titles(f))
        assertEquals("\uD83D\uDCE8 Email templates", row(f, 1).findViewById<TextView>(R.id.keyTitle).text.toString())
        assertEquals("contains 3 phrases", row(f, 1).findViewById<TextView>(R.id.keySubtitle).text.toString())
        assertEquals("1 Example Street, Example City", row(f, 2).findViewById<TextView>(R.id.keySubtitle).text.toString())

        // A second launch must create nothing new: the count stays at three folders (trash,
        // clipboard and the templates folder).
        val again = open()
        assertEquals(titles(f), titles(again))
        assertEquals(3, db().getAllFoldersCursor().count)
    }

    @Test
    fun searchFiltersTheList() {
        val f = open()
        // The options menu is inflated into a PopupMenu's menu, which is enough to reach the
        // SearchView without a toolbar.
        val menu = PopupMenu(activity, f.requireView()).menu
        f.onCreateOptionsMenu(menu, activity.menuInflater)
        val search = menu.findItem(R.id.menu_search).actionView as SearchView
        search.setQuery("home", false)
        assertEquals(listOf("My home address"), titles(f))
        assertEquals(1, f.keysAdapter.itemCount)
        search.setQuery("", false)
        assertEquals(3, f.keysAdapter.itemCount)
    }

    @Test
    fun addMenuStartsEachEditorAndCapsMediaFolders() {
        val f = open()
        val started = shadowOf(activity)
        pickAddMenuEntry(f, 0)
        assertEquals(PhraseActivity::class.java.name, started.nextStartedActivity.component!!.className)
        pickAddMenuEntry(f, 1)
        assertEquals(DateAndTimeActivity::class.java.name, started.nextStartedActivity.component!!.className)
        pickAddMenuEntry(f, 2)
        var intent = started.nextStartedActivity
        assertEquals(FolderActivity::class.java.name, intent.component!!.className)
        assertEquals(3, intent.getIntExtra("foldersCount", -1))
        assertFalse(intent.hasExtra("isMediaFolder") || intent.hasExtra("isRandom"))
        pickAddMenuEntry(f, 3)
        assertTrue(started.nextStartedActivity.getBooleanExtra("isMediaFolder", false))
        pickAddMenuEntry(f, 4)
        intent = started.nextStartedActivity
        assertEquals(FolderActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("isRandom", false))

        // Folders with this picture icon are the ones the fragment counts as media folders, so
        // five of them reach the cap.
        repeat(5) { db().insertFolder(SavedItem().also { it.title = "media $it"; it.icon = "\uD83C\uDF04" }) }
        // The fragment counts folders from its own loaded list, so it must reload to see the rows
        // inserted directly.
        f.reloadPhrases()
        pickAddMenuEntry(f, 3)
        assertNull(started.nextStartedActivity)
        assertEquals(context.getString(R.string.cannot_exceed_5_media_folders), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapOpensItemsAndSelectionMovesToFolderOrTrash() {
        val f = open()
        val started = shadowOf(activity)
        row(f, 1).performClick()
        var intent = started.nextStartedActivity
        assertEquals(FolderActivity::class.java.name, intent.component!!.className)
        assertEquals("Email templates", (intent.getSerializableExtra("folder") as SavedItem).title)
        row(f, 2).performClick()
        intent = started.nextStartedActivity
        assertEquals(PhraseActivity::class.java.name, intent.component!!.className)
        assertEquals("My home address", (intent.getSerializableExtra("phrase") as Folder).title)

        // the clipboard folder can't be selected; the others can, and go to a folder or the trash
        row(f, 0).performLongClick()
        assertEquals(0, f.keysAdapter.selectedItemCount)
        row(f, 1).performLongClick()
        row(f, 2).performClick()
        assertEquals("2", activity.supportActionBar!!.title)
        f.onOptionsItemSelected(RoboMenuItem(R.id.menu_move))
        intent = started.nextStartedActivity
        assertEquals(SelectFolderActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf(f.allPhrases[2].id), intent.getStringArrayListExtra("phrases"))
        assertEquals(listOf(f.allPhrases[1].id), intent.getStringArrayListExtra("folders"))

        // Tapping the selected folder again deselects it, which leaves only the phrase for the
        // remove step.
        row(f, 1).performClick()
        f.onOptionsItemSelected(RoboMenuItem(R.id.menu_remove))
        val dialog = latestDialog()
        assertEquals("Move 1 phrase to the trash folder?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Clipboard", "Email templates"), titles(f))
        assertEquals(1, db().getPhrasesCursor(SpecialFolders.trashFolderId(context)).count)
    }

    @Test
    fun selectionDuringSearchActsOnTheShownRows() {
        val f = open()
        val home = f.allPhrases[2].id
        val search = activity.window.decorView.findViewsOfType(androidx.appcompat.widget.Toolbar::class.java).single().menu.findItem(R.id.menu_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("home", false)
        row(f, 0).performLongClick()
        idle()
        assertEquals(listOf("My home address"), titles(f))
        f.onOptionsItemSelected(RoboMenuItem(R.id.menu_remove))
        assertEquals("Move 1 phrase to the trash folder?", latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        f.onOptionsItemSelected(RoboMenuItem(R.id.menu_move))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(home), intent.getStringArrayListExtra("phrases"))
        assertEquals(emptyList<String>(), intent.getStringArrayListExtra("folders"))
    }

    @Test
    fun dragReorderIsKeptAfterReload() {
        open()
        val now = System.currentTimeMillis()
        // B is stored before A, so a timestamp left unsaved would sort B first on reload
        addPhrase("B", date = Date(now + 20_000))
        addPhrase("A", date = Date(now + 10_000))
        val f = open()
        assertEquals(listOf("Clipboard", "Email templates", "My home address", "A", "B"), titles(f))
        f.onOptionsItemSelected(RoboMenuItem(R.id.menu_drag))
        val rv = f.requireView().findViewById<RecyclerView>(R.id.my_recycler_view)
        // Called only to lay the list out, so that the view holders used by onMove exist.
        row(f, 0)
        val callback = DragCallback(f.keysAdapter)
        // Moving position 2 onto position 4 takes "My home address" from before A and B to after
        // them.
        callback.onMove(rv, rv.findViewHolderForAdapterPosition(2)!!, rv.findViewHolderForAdapterPosition(4)!!)
        assertEquals(listOf("A", "B", "My home address"), titles(f).drop(2))
        assertEquals(listOf("A", "B", "My home address"), titles(open()).drop(2))
    }

    @Test
    fun trashButtonOpensTheTrashFolder() {
        val f = open()
        f.requireView().findViewById<View>(R.id.trashFAB).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FolderActivity::class.java.name, intent.component!!.className)
        assertEquals(SpecialFolders.trashFolderId(context), (intent.getSerializableExtra("folder") as SavedItem).folderId)
    }

    @Test
    fun newClipboardTextBecomesAPhraseInTheClipboardFolder() {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "  see you at the station"))
        open()
        open()
        val cursor = db().getPhrasesCursor(SpecialFolders.clipboardFolderId(context))
        assertEquals(1, cursor.count)
        cursor.moveToFirst()
        assertEquals("see you at", cursor.getString(cursor.getColumnIndex("title")))
        assertEquals("  see you at the station", cursor.getString(cursor.getColumnIndex("phrase")))
    }

    @Test
    fun freeLimitOfEightKeys() {
        open()
        repeat(4) { addPhrase("extra $it") }
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("t", "not saved"))
        val f = open()
        assertEquals(0, db().getPhrasesCursor(SpecialFolders.clipboardFolderId(context)).count)
        // The upgrade row is the extra item, at position visiblePhrases.size.
        assertEquals(f.visiblePhrases.size + 1, f.keysAdapter.itemCount)
        row(f, f.visiblePhrases.size).findViewById<View>(R.id.upgradeButton).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        f.requireView().findViewById<View>(R.id.fab).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        MyApplication.isPro = true
        f.reloadPhrases()
        assertEquals(f.visiblePhrases.size, f.keysAdapter.itemCount)
        pickAddMenuEntry(f, 0)
        assertEquals(PhraseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Mimics another app opening a file with Main through ACTION_VIEW and a file URI.
     */
    private fun viewIntent(file: File) =
        Intent(Intent.ACTION_VIEW).setClass(context, Main::class.java).setDataAndType(Uri.fromFile(file), "application/octet-stream")

    @Test
    fun importOfADatabaseFileNeedsPremiumAndReplacesTheKeys() {
        open()
        addPhrase("Imported key")
        val backup = File(context.cacheDir, "backup.db")
        context.getDatabasePath("myDBfile.db").copyTo(backup, true)
        db().writableDatabase.delete("phrases", "title = ?", arrayOf("Imported key"))

        val refused = open(viewIntent(backup))
        assertEquals(context.getString(R.string.this_feature_available_only_for_premium),
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(activity.intent.data)
        assertFalse("Imported key" in titles(refused))

        MyApplication.isPro = true
        val f = open(viewIntent(backup))
        latestDialog().listView.performItemClick(null, 0, 0)
        // Polls for up to 400 × 50 ms = 20 s, idling the looper each time so the list refresh can
        // run.
        for (i in 0 until 400) {
            idle()
            if ("Imported key" in titles(f)) break
            Thread.sleep(50)
        }
        assertTrue("Imported key" in titles(f))
    }

    /** A CSV backup of the keys with "Imported key", which is then deleted from the database. */
    private fun csvBackup(): File {
        addPhrase("Imported key")
        val backup = File(CsvBackup().getBackupPath(context, db().readableDatabase))
        db().writableDatabase.delete("phrases", "title = ?", arrayOf("Imported key"))
        return backup
    }

    /**
     * Polls every 20 ms for up to 10 s while idling the looper. On timeout it returns quietly and
     * leaves the failure to the assertion that follows.
     */
    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
    }

    @Test
    fun replaceChosenAfterTheFileWasHandledKeepsTheKeys() {
        open()
        val backup = csvBackup()
        MyApplication.isPro = true
        val f = open(viewIntent(backup))
        activity.intent.data = null // handled meanwhile, e.g. through a second dialog for the same file
        latestDialog().listView.performItemClick(null, 0, 0)
        waitUntil { f.requireView().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(listOf("Clipboard", "Email templates", "My home address"), titles(f))
    }

    @Test
    fun leavingDuringAReplaceLetsItEndAndTheListHearsNoMoreRedraws() {
        open()
        val backup = csvBackup()
        MyApplication.isPro = true
        val f = open(viewIntent(backup))
        val held = f.dbHandler.writableDatabase
        held.beginTransaction() // the replace waits for the database until the user has left
        latestDialog().listView.performItemClick(null, 0, 0)
        controller.pause().stop().destroy()
        held.endTransaction()
        waitUntil { activity.intent.data == null }
        assertNull(activity.intent.data)

        var redrawn = false
        f.keysAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { redrawn = true }
        })
        // sendBroadcastSync delivers on this thread before it returns, so the flag is settled when
        // checked.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(Intent("notify_keys_adapter"))
        assertFalse(redrawn)
    }
}
