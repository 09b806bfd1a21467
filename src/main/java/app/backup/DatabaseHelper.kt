/*
 * Stores folders, phrases and photos in one SQLite file at schema version 5, and can also
 * overwrite that file with the bytes of an imported backup. Folders nest through parentFolderId,
 * phrases point at a folder through folderId, and photos are grouped by mediaId. Most write
 * methods open writableDatabase, run one statement and close the connection. The get...Cursor
 * methods return open cursors on readableDatabase, and the caller must close them. Deleting a
 * folder removes only its own row, so callers clear its children, phrases and photos with the
 * separate delete methods.
 */
package app.backup

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import app.model.Folder
import app.model.SavedItem
import java.io.FileOutputStream
import java.io.InputStream

// Обробник всієї бази даних:
// - створення таблиць
// - читання
// - запис
// - оновлення
// - видалення

class DatabaseHelper(private val context: Context, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, "myDBfile.db", factory, 5) {
    // SQL-запит для додавання стовпця parentFolderId (ідентифікатор батьківської папки) у таблицю папок
    private val alterFoldersParentIdSql = "ALTER TABLE " +
            "folders" + " ADD COLUMN " +
            "parentFolderId" + " INTEGER;"

    // SQL-запит для додавання стовпця photo_title (назва фото) у таблицю фотографій
    private val alterPhotosTitleSql = "ALTER TABLE " +
            "photos" + " ADD COLUMN " +
            "photo_title" + " TEXT"

    // SQL-запит для додавання стовпця photo_path (шлях до файлу) у таблицю фотографій
    private val alterPhotosPathSql = "ALTER TABLE " +
            "photos" + " ADD COLUMN " +
            "photo_path" + " TEXT;"

    // SQL-запит для додавання стовпця pastByOrder (впорядкування) у таблицю папок
    private val alterFoldersPastByOrderSql = "ALTER TABLE " +
            "folders" + " ADD COLUMN " +
            "pastByOrder" + " INTEGER;"

    /**
     * A parentFolderId argument of -1 means the parent is taken from folder.parentFolderId. A
     * non-numeric one makes toInt throw. An empty one leaves the column NULL. Returns the new row
     * id, or -1 when the insert fails.
     */
    fun insertFolder(folder: SavedItem, parentFolderId: Int = -1): Long {
        var result: Long = 0
        val contentValues = ContentValues()
        contentValues.put("title", folder.title)
        contentValues.put("icon", folder.icon)
        contentValues.put("timestamp", folder.createdDate)
        // The pasteInOrder flag is stored as 1 or 0. getFolder does not read it back.
        contentValues.put("pastByOrder", if (folder.pasteInOrder) 1 else 0)

        // With an empty folderId, SQLite assigns one itself, because the column is INTEGER
        // PRIMARY KEY. Reusing an existing id makes the insert fail and return -1.
        if (folder.folderId.isNotEmpty()) {
            contentValues.put("folderId", folder.folderId)
        }

        // An explicit argument takes priority over the folder's own field. For example,
        // insertFolder(f, 7) stores 7 even when f.parentFolderId is "3".
        if (parentFolderId == -1) {
            if (folder.parentFolderId.isNotEmpty()) {
                contentValues.put("parentFolderId", folder.parentFolderId.toInt())
            }
        } else {
            contentValues.put("parentFolderId", parentFolderId)
        }

        val sqLiteDatabase = this.writableDatabase
        result = sqLiteDatabase.insert("folders", null, contentValues)
        // Closing here means the next call to writableDatabase opens the file again.
        sqLiteDatabase.close()
        return result
    }

    /**
     * phraseId is left out, so SQLite assigns it as the INTEGER PRIMARY KEY. With the default
     * argument, folderId is stored as the text "-1", and getPhrasesCursor("-1") finds such
     * phrases. The FOREIGN KEY on phrases is checked only when foreign keys are enabled on the
     * connection, and nothing here enables them.
     */
    fun insertPhrase(phrase: Folder, folderId: String = "-1") {
        val contentValues = ContentValues()
        contentValues.put("title", phrase.title)
        contentValues.put("phrase", phrase.text)
        contentValues.put("timestamp", phrase.createdDate)
        contentValues.put("color", phrase.color)
        contentValues.put("folderId", folderId)

        val sqLiteDatabase = this.writableDatabase
        sqLiteDatabase.insert("phrases", null, contentValues)
        sqLiteDatabase.close()
    }

    /**
     * photo_id is assigned by SQLite. A null photoData stores NULL in the BLOB column, and mediaId
     * is the key that getPhotosCursor and deletePhotosForMedia later match on.
     */
    fun insertPhoto(mediaId: String?, photoTitle: String, photoPath: String, photoData: ByteArray?) {
        val sqLiteDatabase = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put("mediaId", mediaId)
        contentValues.put("photo_data", photoData)
        contentValues.put("photo_title", photoTitle)
        contentValues.put("photo_path", photoPath)
        sqLiteDatabase.insert("photos", null, contentValues)
        sqLiteDatabase.close()
    }

    /**
     * A numeric string such as "12" is stored as the integer 12 because the column has INTEGER
     * affinity. Subfolders move along with this folder because they point at its id, which does
     * not change.
     */
    fun moveFolder(folderId: String, toParentFolderId: String) {
        val contentValues = ContentValues()
        contentValues.put("parentFolderId", toParentFolderId)

        val sqLiteDatabase = this.writableDatabase
        sqLiteDatabase.update("folders", contentValues, "folderId = ?", arrayOf(folderId))
        sqLiteDatabase.close()
    }

    /**
     * Only the phrase's folderId changes. Its title, text and other fields stay as they are.
     */
    fun movePhrase(phraseId: String, folderId: String) {
        val contentValues = ContentValues()
        contentValues.put("folderId", folderId)

        val sqLiteDatabase = this.writableDatabase
        sqLiteDatabase.update("phrases", contentValues, "phraseId = ?", arrayOf(phraseId))
        sqLiteDatabase.close()
    }

    /**
     * Rows are matched by mediaId, not photo_id, so every photo sharing that mediaId gets the same
     * title and path.
     */
    fun updatePhoto(mediaId: String?, photoTitle: String, photoPath: String) {
        val sqLiteDatabase = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put("photo_title", photoTitle)
        contentValues.put("photo_path", photoPath)
        sqLiteDatabase.update("photos", contentValues, "mediaId = ?", arrayOf(mediaId))
        sqLiteDatabase.close()
    }

    /**
     * Rows are matched by folder.folderId, and that column itself is never changed. An id with no
     * matching row updates nothing.
     */
    fun updateFolder(folder: SavedItem, parentFolderId: Int = -1) {
        val contentValues = ContentValues()
        contentValues.put("title", folder.title)
        contentValues.put("icon", folder.icon)
        contentValues.put("timestamp", folder.createdDate)
        contentValues.put("pastByOrder", if (folder.pasteInOrder) 1 else 0)

        // The same priority rule as in insertFolder applies. With -1 and an empty
        // folder.parentFolderId, the stored parent is left unchanged rather than cleared.
        if (parentFolderId == -1) {
            if (folder.parentFolderId.isNotEmpty()) {
                contentValues.put("parentFolderId", folder.parentFolderId.toInt())
            }
        } else {
            contentValues.put("parentFolderId", parentFolderId)
        }

        val sqLiteDatabase = this.writableDatabase
        sqLiteDatabase.update("folders", contentValues, "folderId = ?", arrayOf(folder.folderId))
        sqLiteDatabase.close()
    }

    /**
     * The folderId argument always overwrites the stored one. Calling updatePhrase(p) without it
     * moves p into folder "-1", even if it was in folder "4" before.
     */
    fun updatePhrase(phrase: Folder, folderId: String = "-1") {
        val contentValues = ContentValues()
        contentValues.put("title", phrase.title)
        contentValues.put("phrase", phrase.text)
        contentValues.put("timestamp", phrase.createdDate)
        contentValues.put("color", phrase.color)
        contentValues.put("folderId", folderId)

        val sqLiteDatabase = this.writableDatabase
        sqLiteDatabase.update("phrases", contentValues, "phraseId = ?", arrayOf(phrase.id))
        sqLiteDatabase.close()
    }

    /**
     * The hasColumn check makes repeated calls harmless, so this can run on every start. The
     * connection stays open here.
     */
    fun ensureParentFolderColumn() {
        val sqLiteDatabase = writableDatabase
        if (!hasColumn(sqLiteDatabase, "folders", "parentFolderId")) {
            sqLiteDatabase.execSQL(alterFoldersParentIdSql)
        }
    }


    /**
     * Copies the stream over the database file in 1 KB chunks without checking its contents. The
     * copied file's own schema version decides whether onUpgrade runs the next time the database
     * is opened. If the resolver returns no stream, nothing is written.
     */
    fun importDatabaseFromUri(uri: Uri) {
        val dataBasePath = context.getDatabasePath("myDBfile.db").path
        val fileInputStream = context.contentResolver.openInputStream(uri)
        if (fileInputStream != null) {
            val fileOutputStream = FileOutputStream(dataBasePath)
            val buffer = ByteArray(1024)
            while (true) {
                val read = fileInputStream.read(buffer)
                // read returns -1 at end of stream. For example, a 2500-byte source is written in
                // chunks of 1024, 1024 and 452 bytes.
                if (read <= 0) {
                    break
                }
                fileOutputStream.write(buffer, 0, read)
            }
            fileOutputStream.flush()
            fileOutputStream.close()
            fileInputStream.close()
        }
    }

    /**
     * Behaves like importDatabaseFromUri, but takes the caller's stream and closes it when the
     * copy ends.
     */
    fun importDatabaseFromStream(inputStream: InputStream) {
        val dataBasePath = context.getDatabasePath("myDBfile.db").path

        val fileOutputStream = FileOutputStream(dataBasePath)
        val buffer = ByteArray(1024)
        while (true) {
            val read = inputStream.read(buffer)
            if (read <= 0) {
                break
            }
            fileOutputStream.write(buffer, 0, read)
        }
        fileOutputStream.flush()
        fileOutputStream.close()
        inputStream.close()
    }

    /**
     * The two folders whose ids come from SpecialFolders survive. Every phrase and photo is
     * deleted, including those that belonged to the kept folders.
     */
    fun clearUserData() {
        val sQLiteDatabase = this.readableDatabase
        sQLiteDatabase.delete(
            "folders",
            "folderId != ? and folderId != ?",
            arrayOf(SpecialFolders.trashFolderId(context), SpecialFolders.clipboardFolderId(context))
        )
        sQLiteDatabase.delete("phrases", null, null)
        sQLiteDatabase.delete("photos", null, null)
        sQLiteDatabase.close()
    }

    fun deleteAllPhotos() {
        val sQLiteDatabase = this.writableDatabase
        sQLiteDatabase.delete("photos", null, null)
        sQLiteDatabase.close()
    }

    /**
     * Deletes only direct children. Their own subfolders and any phrases inside them stay in the
     * tables.
     */
    fun deleteChildFolders(folderId: String) {
        val sQLiteDatabase = this.writableDatabase
        sQLiteDatabase.delete("folders", "parentFolderId = ?", arrayOf(folderId))
        sQLiteDatabase.close()
    }

    /**
     * The folderId argument is compared with the mediaId column.
     */
    fun deletePhotosForMedia(folderId: String) {
        val sQLiteDatabase = this.writableDatabase
        sQLiteDatabase.delete("photos", "mediaId = ?", arrayOf(folderId))
        sQLiteDatabase.close()
    }

    fun deletePhrasesInFolder(folderId: String) {
        val sQLiteDatabase = this.writableDatabase
        sQLiteDatabase.delete("phrases", "folderId = ?", arrayOf(folderId))
        sQLiteDatabase.close()
    }

    fun deletePhoto(rowId: String) {
        val sQLiteDatabase = this.writableDatabase
        sQLiteDatabase.delete("photos", "photo_id = ?", arrayOf(rowId))
        sQLiteDatabase.close()
    }

    /**
     * Deletes only this row. Its subfolders and phrases stay unless deleteChildFolders and
     * deletePhrasesInFolder are also called.
     */
    fun deleteFolder(rowId: String) {
        val sQLiteDatabase = this.writableDatabase
        sQLiteDatabase.delete("folders", "folderId = ?", arrayOf(rowId))
        sQLiteDatabase.close()
    }

    fun deletePhrase(rowId: String) {
        val writableDatabase = this.writableDatabase
        writableDatabase.delete("phrases", "phraseId = ?", arrayOf(rowId))
        writableDatabase.close()
    }

    /**
     * Runs only for a file with no schema yet and builds the full version 5 layout directly, so a
     * fresh install never goes through onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE folders (folderId INTEGER PRIMARY KEY, title TEXT, icon TEXT, timestamp TEXT, pastByOrder INTEGER, parentFolderId INTEGER)")
        db.execSQL("CREATE TABLE phrases (phraseId INTEGER PRIMARY KEY, title TEXT, phrase TEXT, timestamp TEXT, color TEXT, folderId TEXT,  FOREIGN KEY(folderId) REFERENCES folders(folderId))")
        db.execSQL("CREATE TABLE photos (mediaId TEXT, photo_data BLOB, photo_id INTEGER PRIMARY KEY, photo_title TEXT, photo_path TEXT)")
    }

    /**
     * Only the step for newVersion runs, whatever oldVersion is. With version 5 in the
     * constructor, every upgrade takes the 5 branch, which also adds the columns that the earlier
     * steps add when the old file lacks them.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        when (newVersion) {
            2 -> {
                db.execSQL(this.alterFoldersParentIdSql)
                return
            }
            3 -> {
                // A photos table created by this step has no photo_title or photo_path columns,
                // which the 4 and 5 steps add later.
                db.execSQL("CREATE TABLE photos (mediaId TEXT, photo_data BLOB, photo_id INTEGER PRIMARY KEY)")
                return
            }
            4 -> {
                if (tableExists(db, "photos")) {
                    db.execSQL(this.alterPhotosTitleSql)
                    db.execSQL(this.alterPhotosPathSql)
                    return
                }
                db.execSQL("CREATE TABLE photos (mediaId TEXT, photo_data BLOB, photo_id INTEGER PRIMARY KEY)")
                return
            }
            5 -> {
                // A file from before version 2 lacks parentFolderId.
                if (!hasColumn(db, "folders", "parentFolderId")) {
                    db.execSQL(this.alterFoldersParentIdSql)
                }
                // Unlike the other additions in this branch, this one has no hasColumn check. It
                // relies on the old file not having pastByOrder yet.
                db.execSQL(this.alterFoldersPastByOrderSql)
                if (tableExists(db, "photos")) {
                    // A photos table made by the version 3 step lacks the title and path.
                    if (!hasColumn(db, "photos", "photo_title")) {
                        db.execSQL(this.alterPhotosTitleSql)
                        db.execSQL(this.alterPhotosPathSql)
                    }
                    return
                }
                db.execSQL("CREATE TABLE photos (mediaId TEXT, photo_data BLOB, photo_id INTEGER PRIMARY KEY, photo_title TEXT, photo_path TEXT)")
                return
            }
        }
        // Reached only for a newVersion outside 2–5. All data is dropped and the tables are
        // recreated empty.
        db.execSQL("DROP TABLE IF EXISTS folders")
        db.execSQL("DROP TABLE IF EXISTS phrases")
        db.execSQL("DROP TABLE IF EXISTS photos")
        onCreate(db)
    }

    /**
     * The table name is placed into the SQL text instead of a bound argument. moveToFirst returns
     * false when sqlite_master has no matching row, which gives false here.
     */
    private fun tableExists(database: SQLiteDatabase, tableName: String): Boolean {
        val cursor =
            database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'", null)
        val result = cursor.moveToFirst()
        cursor.close()
        return result
    }

    fun hasColumn(db: SQLiteDatabase, tableName: String, columnName: String): Boolean {
        val cursor = db.rawQuery("PRAGMA table_info($tableName)", null)

        cursor?.use {
            val nameIndex = it.getColumnIndex("name")

            while (it.moveToNext()) {
                val name = it.getString(nameIndex)

                if (name == columnName) {
                    return true
                }
            }
        }
        return false
    }


    // Папка ----------------------------------------------------------------------------
    fun getSubfolderCursor(rowId: String): Cursor {
        // Returns only direct children of rowId. The caller owns the cursor and must close it.
        return readableDatabase.rawQuery(
            "SELECT * FROM folders WHERE parentFolderId = ?",
            arrayOf(rowId)
        )
    }

    /**
     * Includes the special folders that clearUserData keeps.
     */
    fun getAllFoldersCursor(): Cursor {
        return readableDatabase.rawQuery(
            "SELECT * FROM folders",
            null
        )
    }

    /**
     * Sums the row counts of all three tables. For example, 3 folders, 10 phrases and 2 photos
     * give 15.
     */
    fun getTotalCount(): Int {
        val db = this.readableDatabase

        val rawQueryPhrase: Cursor = db.rawQuery("SELECT COUNT(*) FROM phrases", null)
        // COUNT(*) always yields exactly one row, so a single moveToNext lands on it.
        rawQueryPhrase.moveToNext()
        val countPhrase = rawQueryPhrase.getInt(0)

        val rawQueryPhoto: Cursor = db.rawQuery("SELECT COUNT(*) FROM photos", null)
        rawQueryPhoto.moveToNext()
        val countPhoto = rawQueryPhoto.getInt(0)


        val cursorFolder: Cursor = db.rawQuery("SELECT COUNT(*) FROM folders", null)
        cursorFolder.moveToNext()
        val countFolder = cursorFolder.getInt(0)

        rawQueryPhoto.close()
        rawQueryPhrase.close()
        cursorFolder.close()

        return countPhoto + countPhrase + countFolder
    }


    // Фото ----------------------------------------------------------------------------

    fun getPhotosCursor(folderId: String): Cursor {
        // Returns at most 20 rows, and with no ORDER BY, which 20 is not fixed. The folderId
        // argument is compared with mediaId.
        return readableDatabase.rawQuery(
            "SELECT * FROM photos WHERE mediaId = ? LIMIT 20",
            arrayOf(folderId)
        )
    }

    // Фраза ----------------------------------------------------------------------------
    fun getPhraseAndPhotoCount(): Int {
        // Like getTotalCount, but leaves folders out. For example, 10 phrases and 2 photos give
        // 12.
        val db = this.readableDatabase

        val rawQueryPhrase: Cursor = db.rawQuery("SELECT COUNT(*) FROM phrases", null)
        rawQueryPhrase.moveToNext()
        val countPhrase = rawQueryPhrase.getInt(0)

        val rawQueryPhoto: Cursor = db.rawQuery("SELECT COUNT(*) FROM photos", null)
        rawQueryPhoto.moveToNext()
        val countPhoto = rawQueryPhoto.getInt(0)

        rawQueryPhoto.close()

        val count = countPhrase + countPhoto

        rawQueryPhrase.close()
        return count
    }

    /**
     * folderId is a TEXT column here, so the match compares strings as stored by insertPhrase and
     * movePhrase.
     */
    fun getPhrasesCursor(rowId: String): Cursor {
        return readableDatabase.rawQuery(
            "SELECT * FROM phrases WHERE folderId = ?",
            arrayOf(rowId)
        )
    }

    fun getAllPhrasesCursor(): Cursor {
        return readableDatabase.rawQuery(
            "SELECT * FROM phrases",
            null
        )
    }

    /**
     * Returns null when no folder has this id. The Range suppression assumes every named column
     * exists. A missing one would give index -1, and reading it would fail.
     */
    @SuppressLint("Range")
    fun getFolder(rowId: String): SavedItem? {
        val sQLiteDatabase = this.readableDatabase
        val cursor = sQLiteDatabase.rawQuery("SELECT * FROM folders WHERE folderId = ?", arrayOf(rowId))
        // On an empty result, moveToFirst leaves the cursor after the last row, so the isAfterLast
        // check below skips building the folder.
        cursor.moveToFirst()
        var folder: SavedItem? = null
        if (!cursor.isAfterLast) {
            folder = SavedItem().apply {
                folderId = cursor.getString(cursor.getColumnIndex("folderId"))
                title = cursor.getString(cursor.getColumnIndex("title"))
                icon = cursor.getString(cursor.getColumnIndex("icon"))
                createdDate = cursor.getString(cursor.getColumnIndex("timestamp"))
                // getInt reads a NULL parentFolderId as 0. A folder inserted with an empty
                // parentFolderId therefore comes back with "0", not an empty string.
                parentFolderId = cursor.getInt(cursor.getColumnIndex("parentFolderId")).toString()
            }
        }
        cursor.close()
        sQLiteDatabase.close()
        return folder
    }

    /**
     * Returns null when no phrase has this id. The phrase's folderId column is not read into the
     * result.
     */
    @SuppressLint("Range")
    fun getPhrase(rowId: String): Folder? {
        val sQLiteDatabase = this.readableDatabase
        val cursor = sQLiteDatabase.rawQuery("SELECT * FROM phrases WHERE phraseId = ?", arrayOf(rowId))
        cursor.moveToFirst()
        var phrase: Folder? = null
        if (!cursor.isAfterLast) {
            phrase = Folder().apply {
                id = cursor.getString(cursor.getColumnIndex("phraseId"))
                title = cursor.getString(cursor.getColumnIndex("title"))
                text = cursor.getString(cursor.getColumnIndex("phrase"))
                createdDate = cursor.getString(cursor.getColumnIndex("timestamp"))
                color = cursor.getString(cursor.getColumnIndex("color"))
            }
        }
        cursor.close()
        sQLiteDatabase.close()
        return phrase
    }



    companion object
}
