/*
 * Builds a fixed set of folders, phrases and one photo in the app database, and reads tables back
 * as rows for comparison. fill() first creates the trash and clipboard folders and records their
 * ids in SpecialFolders, so the phrases inserted later can be placed in them. random is lateinit
 * and is only set by fill(), so it must run before random is read. rows() turns each result row
 * into its column values joined by "|", with a null column written as an empty string.
 */
package app.backup

import android.content.Context
import app.model.Folder
import app.model.SavedItem
import java.util.Date

/** A small tree written through DatabaseHelper as the app's screens write it. */
class SampleKeys(val context: Context) {
    val db = DatabaseHelper(context, null)
    lateinit var random: String

    /**
     * Timestamps are a fixed base plus s seconds, so they follow the order of s (s = 2 gives base
     * + 2000 ms), and Date.toString renders them in the default time zone.
     */
    private fun date(s: Int) = Date(1_700_000_000_000L + s * 1000L).toString()

    /**
     * Returns the new folder id as a String; the parent defaults to -1 unless one is given.
     */
    fun folder(title: String, icon: String, s: Int, parent: Int = -1, inOrder: Boolean = false) =
        db.insertFolder(SavedItem().apply { this.title = title; this.icon = icon; createdDate = date(s); pasteInOrder = inOrder }, parent).toString()

    /**
     * Every phrase gets date(9), so all phrases share one timestamp.
     */
    fun phrase(title: String, text: String, color: String, folderId: String) =
        db.insertPhrase(Folder().apply { this.title = title; this.text = text; this.color = color; createdDate = date(9) }, folderId)

    fun fill(): SampleKeys {
        // the two reserved folders, as KeysListHelpers creates them (no timestamp)
        SpecialFolders.setTrashFolderId(context, db.insertFolder(SavedItem().apply { title = "Trash"; icon = "🗑️" }).toString())
        SpecialFolders.setClipboardFolderId(context, db.insertFolder(SavedItem().apply { title = "Clipboard"; icon = "📋" }).toString())
        val work = folder("Work", "📁", 1)
        // Mail is nested under Work with paste-in-order set; folder() returns a String, so the
        // parent id is converted back to an Int.
        val mail = folder("Mail", "📨", 2, work.toInt(), inOrder = true)
        val photos = folder("Photos", "\ud83c\udf04", 3)
        random = folder("Dice", "\ud83c\udfb2", 4)
        phrase("Hi", "Hello, \"team\"\nsee you", "#E84393", mail)
        phrase("Date", "dd/MM/yyyy", "-200", work)
        // Folder id "-1" is the same id the list tests use for phrases that show among the
        // top-level keys.
        phrase("Me", "my name", "#ffffff", "-1")
        phrase("Copied", "copied text", "#9C88FF", SpecialFolders.clipboardFolderId(context))
        phrase("Old", "deleted", "#ffffff", SpecialFolders.trashFolderId(context))
        phrase("Roll", "a die", "#44BD32", random)
        db.insertPhoto(photos, "cat", "/sdcard/cat.png", byteArrayOf(1, 2))
        return this
    }

    /**
     * use closes the cursor; the sequence ends at the first null, which is returned once
     * moveToNext finds no more rows.
     */
    fun rows(sql: String): List<String> = db.readableDatabase.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList()
    }

    /**
     * Ordering by id makes the output follow insertion order.
     */
    fun folders() = rows("SELECT folderId, title, icon, timestamp, pastByOrder, parentFolderId FROM folders ORDER BY folderId")
    fun phrases() = rows("SELECT title, phrase, timestamp, color, folderId FROM phrases ORDER BY phraseId")
}
