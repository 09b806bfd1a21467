package app.backup

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import com.opencsv.CSVReader
import com.opencsv.CSVReaderBuilder
import com.opencsv.CSVWriter
import com.opencsv.RFC4180ParserBuilder
import app.model.Folder
import app.model.SavedItem
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

class CsvBackup {

    private val TAG = CsvBackup::class.java.simpleName
    private val versionKey = "dbVersion"
    private val tableKey = "table"

    private fun createBackupFileName(): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd_HHmmss")
        return "lazyboard_${simpleDateFormat.format(Date())}.csv"
    }

    private fun exportBackup(context: Context, database: SQLiteDatabase): File? {
        val externalFilesDir = context.getExternalFilesDir(null)
        val externalBackupDir = File(externalFilesDir, "lazyboard")
        if (!externalBackupDir.exists())
            externalBackupDir.mkdir()

        val backupFileName = createBackupFileName()

        val backupFile = File(externalBackupDir, backupFileName)
        if (backupFile.exists())
            backupFile.delete()

        if (!backupFile.createNewFile())
            throw IOException("Failed to create the backup file")

        val tables = getTableNames(database)
        Log.d(TAG, "Started to fill the backup file in ${backupFile.absolutePath}")
        val started = System.currentTimeMillis()
        val written = writeBackup(context, backupFile, database, tables)
        val finished = System.currentTimeMillis()
        val duration = finished - started
        Log.d(TAG, "Creating backup took ${duration}ms.")
        // An incomplete backup is not kept, and no file is returned for it.
        if (!written) {
            backupFile.delete()
            return null
        }
        return backupFile
    }

    @SuppressLint("Range")
    private fun writeBackup(
        context: Context, backupFile: File, database: SQLiteDatabase, tables: List<String>
    ): Boolean {
        var writer: CSVWriter? = null
        try {
            writer = CSVWriter(FileWriter(backupFile))
            // isValidBackup checks this header, and the version row follows it.
            writeRow(writer, "lazyboard_phrases_android")
            writeRow(writer, "$versionKey=${database.version}")
            tables.forEach { table ->
                if (table == "photos") {
                    return@forEach
                }
                // Each table section is a marker row, then a row of column names, then its data
                // rows. The importer finds the folders' parent column by its name there.
                writeRow(writer, "$tableKey=$table")
                database.rawQuery("SELECT * FROM $table", null).use { cursor ->
                    writer.writeNext(cursor.columnNames)
                    while (cursor.moveToNext()) {
                        var skipRow = false
                        if (table == "folders") {
                            val folderId = cursor.getString(cursor.getColumnIndex("folderId")) ?: ""
                            val parentFolderIndex = cursor.getColumnIndex("parentFolderId")
                            val parentFolderId = if (parentFolderIndex >= 0)
                                cursor.getInt(parentFolderIndex).toString()
                            else ""
                            // Rows for the trash folder, or for folders whose direct parent is the
                            // trash folder, are left out of the backup.
                            if (folderId == SpecialFolders.trashFolderId(context) ||
                                parentFolderId == SpecialFolders.trashFolderId(context)
                            ) {
                                skipRow = true
                            }
                        }

                        if (table == "phrases") {
                            val folderId = cursor.getString(cursor.getColumnIndex("folderId")) ?: ""
                            // Phrases stored directly in the trash folder are left out of the
                            // backup.
                            if (folderId == SpecialFolders.trashFolderId(context)) {
                                skipRow = true
                            }
                        }

                        if (skipRow) {
                            continue
                        }
                        writer.writeNext(Array(cursor.columnCount) { cursor.getString(it) })
                    }
                }
            }
            // The writer keeps a write error to itself; checkError flushes and reports it.
            return !writer.checkError()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            return false
        } finally {
            try {
                writer?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun writeRow(writer: CSVWriter?, value: String) {
        writer?.writeNext(arrayOf(value))
    }

    /**
     * An empty path means that the backup failed.
     */
    fun getBackupPath(context: Context, db: SQLiteDatabase): String {
        return exportBackup(context, db)?.absolutePath ?: ""
    }

    /**
     * If the query fails, the list is empty and the backup holds only the header and version rows.
     */
    fun getTableNames(db: SQLiteDatabase): List<String> {
        val tables = mutableListOf<String>()
        try {
            db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        tables.add(cursor.getString(0))
                        cursor.moveToNext()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not get the table names from db", e)
        }
        return tables
    }

    // The writer escapes quotes by doubling them, so backups are read by RFC 4180 rules, where a
    // backslash is plain text.
    private fun openReader(context: Context, uri: Uri): CSVReader =
        CSVReaderBuilder(BufferedReader(InputStreamReader(context.contentResolver.openInputStream(uri))))
            .withCSVParser(RFC4180ParserBuilder().build()).build()

    fun importFromUri(context: Context, uri: Uri) {
        val reader = openReader(context, uri)
        val db = DatabaseHelper(context, null)
        var foldersTable = false
        var phrasesTable = false
        var folderColumns = emptyArray<String>()
        var phraseColumns = emptyArray<String>()
        var line = reader.readNext()
        while (line != null) {
            // A table marker is followed by the column names, then by the first row, which the
            // next pass reads, as it may be the end of the file or the next marker
            if (line.first().startsWith("$tableKey=folders")) {
                folderColumns = reader.readNext() ?: emptyArray()
                line = reader.readNext()
                foldersTable = true
                phrasesTable = false
                continue
            } else if (line.contains("$tableKey=phrases")) {
                phraseColumns = reader.readNext() ?: emptyArray()
                line = reader.readNext()
                phrasesTable = true
                foldersTable = false
                continue
            } else if (line.contains("$tableKey=images") || line.contains("$tableKey=photos")) {
                reader.readNext()
                line = reader.readNext()
                foldersTable = false
                phrasesTable = false
                continue
            }

            if (foldersTable) {
                // Empty fields are removed first, so indices count only non-empty values, and a
                // folder row needs at least an id, a title and an icon.
                val row = line.filter { it.isNotEmpty() }
                if (row.size < 3) {
                    line = reader.readNext()
                    continue
                }
                val folderId = row[0]
                // The trash (root) folder row is never inserted.
                if (folderId == SpecialFolders.trashFolderId(context)) {
                    line = reader.readNext()
                    continue
                }

                val item = SavedItem()
                item.folderId = folderId
                item.icon = row[2]
                // Folders whose icon equals this fixed value are not imported.
                if (item.icon == "\ud83c\udf04") {
                    line = reader.readNext()
                    continue
                }
                item.title = row[1]
                if (row.size > 3)
                    item.createdDate = row[3]
                // The parent and the paste order are read by column name: onCreate puts
                // pastByOrder before parentFolderId, the upgrades after it
                item.parentFolderId = line.getOrNull(folderColumns.indexOf("parentFolderId")) ?: ""
                item.pasteInOrder = line.getOrNull(folderColumns.indexOf("pastByOrder")) == "1"

                // An empty parentFolderId gives parent -1, and a non-numeric one gives null, so that
                // folder is not inserted.
                val parentId = if (item.parentFolderId.isNotEmpty()) item.parentFolderId.toIntOrNull() else -1
                if (parentId != null)
                    db.insertFolder(item, parentId)
            } else if (phrasesTable) {
                if (line.size < phraseColumns.size) {
                    line = reader.readNext()
                    continue
                }
                // Read by column name, so that empty fields (no title, no created date) stay
                fun field(name: String) = line.getOrNull(phraseColumns.indexOf(name)) ?: ""
                val parentId = field("folderId")

                val phrase = Folder()
                phrase.color = field("color")
                phrase.title = field("title")
                phrase.createdDate = field("timestamp")
                val text = field("phrase")
                // Literal backslash-n sequences become the platform line separator.
                phrase.text = text.replace("\\n", System.lineSeparator())

                if (parentId != SpecialFolders.trashFolderId(context)) {
                    val parent = if(parentId.isEmpty()) "-1" else parentId
                    db.insertPhrase(phrase, parent)
                }
                else
                    db.insertPhrase(phrase, SpecialFolders.trashFolderId(context))
            } else {
                // The header and version rows, which come before any table marker, end up here and
                // are ignored.
                foldersTable = false
                phrasesTable = false
            }
            line = reader.readNext()
        }
    }

    fun isValidBackup(context: Context, uri: Uri): Boolean {
        val reader = openReader(context, uri)
        val line = reader.readNext()
        if (line == null || line.isEmpty())
            return false
        // A file counts as a backup only if its first field starts with the header prefix written
        // by writeBackup.
        if (line.isNotEmpty() && !line.first().startsWith("lazyboard_phrases"))
            return false
        return true
    }
}
