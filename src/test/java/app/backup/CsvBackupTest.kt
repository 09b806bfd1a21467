/*
 * Checks CSV export and import, and database-file restore, against a database filled by SampleKeys
 * and run on Robolectric. Each test exports or copies the current keys, clears or replaces the
 * data, restores it, then compares the folder and phrase rows returned by SampleKeys with the rows
 * from before. Other tests cover a handwritten CSV with extra sections, a failed export, telling a
 * backup apart from other files, and restoring an older schema.
 */
package app.backup

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import app.model.Folder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Robolectric supplies a working SQLite and a file system, so the real helper runs without a
 * device.
 */
@RunWith(RobolectricTestRunner::class)
class CsvBackupTest {
    private val context = RuntimeEnvironment.getApplication()
    private val keys = SampleKeys(context).fill().apply {
        // a clipboard phrase (no created date), one without a title, one with backslashes
        db.insertPhrase(Folder().apply { title = "Meet at pl"; text = "Meet at platform 9, carriage C"; color = "#9C88FF" }, SpecialFolders.clipboardFolderId(context))
        // An empty title checks that an empty first field survives the round trip.
        phrase("", "untitled", "#ffffff", "-1")
        // This text holds backslashes, a comma, double quotes and a newline, so CSV quoting and
        // escaping are all exercised.
        phrase("Path", "Saved in D:\\Work\\2024, \"x\"\nend", "#44BD32", "-1")
    }

    /**
     * getBackupPath returns the written file's path as a string; the failure test shows it returns
     * "" when export fails.
     */
    private fun export() = File(CsvBackup().getBackupPath(context, keys.db.readableDatabase))

    @Test
    fun exportThenReplaceBringsBackFoldersAndPhrases() {
        val folders = keys.folders()
        val phrases = keys.phrases()
        val file = export()
        assertTrue(file.path.contains("/lazyboard/lazyboard_"))
        // The photo's path and the trash's phrase must not appear anywhere in the exported text.
        assertFalse(file.readText().contains("cat.png") || file.readText().contains("deleted"))
        keys.db.clearUserData() // "replace" clears first (KeysListHelpers.runImportChoice)
        CsvBackup().importFromUri(context, Uri.fromFile(file))
        // nested folders keep their parent and paste order; photos, media folders and the
        // trash's content stay out
        assertEquals(folders.filter { !it.contains("\ud83c\udf04") }, keys.folders())
        assertEquals(phrases.filter { !it.startsWith("Old|") }, keys.phrases())
        assertTrue(keys.rows("SELECT * FROM photos").isEmpty())
    }

    @Test
    fun importAddingKeepsTheCurrentKeys() {
        val phrases = keys.phrases()
        val file = export()
        keys.db.clearUserData()
        // Added after clearing, so it exists before the import and the test expects it to come
        // first.
        keys.phrase("Mine", "kept", "#ffffff", "-1")
        CsvBackup().importFromUri(context, Uri.fromFile(file))
        assertEquals("Mine", keys.phrases().first().substringBefore("|"))
        // The imported phrases follow the kept one, in their exported order.
        assertEquals(phrases.filter { !it.startsWith("Old|") }, keys.phrases().drop(1))
    }

    @Test
    fun importSkipsAnImagesSectionAndAnEmptyLastSection() {
        // A handwritten file with a header line, a dbVersion line and three sections. It includes
        // an images section and ends with a phrases section that has only its column line.
        val file = File(context.cacheDir, "other.csv").apply { writeText("""
            lazyboard_phrases_android
            dbVersion=5
            table=folders
            folderId,title,icon,timestamp,pastByOrder,parentFolderId
            50,Home,🏠,Mon,0,
            table=images
            mediaId,photo_data,photo_id,photo_title,photo_path
            51,,9,cat,/sdcard/cat.png
            table=phrases
            phraseId,title,phrase,timestamp,color,folderId
        """.trimIndent()) }
        CsvBackup().importFromUri(context, Uri.fromFile(file))
        // Folder ids of 50 and up pick out the imported row from the sample's folders. The
        // trailing empty field is the empty parentFolderId.
        assertEquals(listOf("50|Home|🏠|Mon|0|"), keys.folders().filter { it.substringBefore("|").toInt() >= 50 })
    }

    @Test
    fun aFailedExportGivesAnEmptyPath() {
        val db = keys.db.readableDatabase
        // The database object was taken before closing the helper, so the export's queries fail.
        keys.db.close() // every query on db now fails
        assertEquals("", CsvBackup().getBackupPath(context, db))
    }

    @Test
    fun onlyAnExportedFileIsABackup() {
        // A CSV without the backup header and an empty file are both rejected; only a file from
        // export() is accepted.
        val other = File(context.cacheDir, "contacts.csv").apply { writeText("name,phone\nAnn,123\n") }
        val empty = File(context.cacheDir, "empty.csv").apply { writeText("") }
        assertFalse(CsvBackup().isValidBackup(context, Uri.fromFile(other)))
        assertFalse(CsvBackup().isValidBackup(context, Uri.fromFile(empty)))
        assertTrue(CsvBackup().isValidBackup(context, Uri.fromFile(export())))
    }

    @Test
    fun restoringADatabaseFileBringsItsKeysBack() {
        val phrases = keys.phrases()
        keys.db.close()
        // Copies the database file byte for byte after the helper is closed, then restores it once
        // from a stream and once from a Uri.
        val copy = File(context.cacheDir, "copy.db").apply { writeBytes(context.getDatabasePath("myDBfile.db").readBytes()) }
        keys.db.clearUserData()
        keys.db.importDatabaseFromStream(copy.inputStream())
        assertEquals(phrases, keys.phrases())
        keys.db.clearUserData()
        keys.db.close()
        keys.db.importDatabaseFromUri(Uri.fromFile(copy))
        assertEquals(phrases, keys.phrases())
    }

    @Test
    fun restoringAVersion3DatabaseAddsThePhotoColumns() {
        val old = File(context.cacheDir, "v3.db")
        // Builds a version 3 schema by hand; its photos table has no photo_title or photo_path
        // columns.
        SQLiteDatabase.openOrCreateDatabase(old, null).apply {
            execSQL("CREATE TABLE folders (folderId INTEGER PRIMARY KEY, title TEXT, icon TEXT, timestamp TEXT, parentFolderId INTEGER)")
            execSQL("CREATE TABLE phrases (phraseId INTEGER PRIMARY KEY, title TEXT, phrase TEXT, timestamp TEXT, color TEXT, folderId TEXT)")
            execSQL("CREATE TABLE photos (mediaId TEXT, photo_data BLOB, photo_id INTEGER PRIMARY KEY)")
            version = 3
            close()
        }
        keys.db.close()
        keys.db.importDatabaseFromStream(old.inputStream())
        // insertPhoto writes photo_title and photo_path, so this only passes if the restore added
        // those columns.
        keys.db.insertPhoto("7", "cat", "/sdcard/cat.png", null)
        assertEquals(listOf("7|cat|/sdcard/cat.png"), keys.rows("SELECT mediaId, photo_title, photo_path FROM photos"))
    }
}
