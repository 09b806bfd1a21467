/*
 * Checks how KeyboardItemsLoader builds the keyboard's tabs and the search list from the
 * SampleKeys data. tabs() runs the same two loader calls in the same order as the keyboard's
 * setup. The tests compare titles, kinds, subfolders and phrases of each tab, first under the
 * default preferences and then with the clipboard hidden and a descending title sort.
 */
package app.backup

import androidx.preference.PreferenceManager
import app.model.Folder
import app.model.PhraseItem.Kind
import app.model.SavedItem
import app.model.Workspace
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyboardItemsLoaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val keys = SampleKeys(context).fill()

    // as the keyboard's setup does: the top level, then the uncategorized tab
    private fun tabs(): List<Workspace> {
        val randomFolders = ArrayList<SavedItem>()
        val items = ArrayList<Workspace>()
        KeyboardItemsLoader(context).Queries().loadFolders(null, randomFolders, items)
        KeyboardItemsLoader(context).Queries().addUncategorizedFolder(randomFolders, items)
        return items
    }

    @Test
    fun topLevelMediaAndUncategorizedTabs() {
        val tabs = tabs()
        // trash hidden, nested Mail only inside Work, sorted by date (the clipboard has none)
        assertEquals(listOf("CLIPBOARD", "WORK", "PHOTOS", "UNCATEGORIZED"), tabs.map { it.folder.title })
        assertEquals(listOf(Kind.Folder, Kind.Folder, Kind.MediaFolder, Kind.Folder), tabs.map { it.type })
        assertEquals(listOf("Mail"), tabs[1].subfolders.map { it.title })
        assertEquals(listOf("Date"), tabs[1].phrases.map { it.title })
        assertEquals(listOf("/sdcard/cat.png"), tabs[2].phrases.map { it.text })
        assertEquals(listOf("Me"), tabs[3].phrases.map { it.title })
        // The random folder is not a tab of its own; it appears as a subfolder of the
        // uncategorized tab.
        assertEquals(listOf(keys.random), tabs[3].subfolders.map { it.folderId })
    }

    @Test
    fun clipboardOffAndSortedByTitle() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("showing_clipboard", false).putString("sort_keys", "alphabeticallyDsc").commit()
        assertEquals(listOf("WORK", "PHOTOS", "UNCATEGORIZED"), tabs().map { it.folder.title })
        val search = ArrayList<Folder>()
        KeyboardItemsLoader(context).Queries().loadAllPhrases(search)
        // With the descending sort, the search list comes back in this order.
        assertEquals(listOf("Hi", "Date", "Me", "Old", "Roll"), search.map { it.title })
    }
}
