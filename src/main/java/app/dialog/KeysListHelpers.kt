package app.dialog

import android.annotation.SuppressLint
import android.database.Cursor
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.backup.CsvBackup
import app.backup.KeyboardSettings
import app.backup.SpecialFolders
import app.model.Folder
import app.model.PhraseItem
import app.model.SavedItem
import app.res.ViewIds
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════════════════════
// IMPORT CHOICE DIALOGS
// ═══════════════════════════════════════════════════════════════════════════════

/** Shows a dialog to choose between replacing or adding phrases when a backup file is imported. */
internal fun KeysListFragment.showImportChoices(uri: Uri) {
    val options = arrayOf<CharSequence>(this.getString(R.string.replace_with_current_phrases), this.getString(R.string.add_to_current_phrases))
    val builder = AlertDialog.Builder(requireContext())
    builder.setTitle(this.getString(R.string.import_the_phrases))
    builder.setItems(options) { dialog: DialogInterface, which: Int -> runImportChoice(builder, uri, dialog, which) }
    builder.setNegativeButton(this.getString(R.string.cancel)) { dialog: DialogInterface, which: Int -> cancelImportChoice(dialog, which) }
    builder.show()
}

/** Runs the import operation chosen from the import dialog, optionally clearing current data first. */
private fun KeysListFragment.runImportChoice(builder: AlertDialog.Builder, uri: Uri, dialog: DialogInterface, which: Int) {
    // A new scope on the IO dispatcher keeps file and database work off the main thread.
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // The activity is taken while the fragment is attached; the user may leave before the work ends.
    val host = requireActivity()
    // findViewById returns null when the current layout has no progress bar, so visibility is set
    // only when the bar is found.
    if (requireActivity().findViewById<ProgressBar>(ViewIds.progressBar) != null) {
        requireActivity().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
    }
    scope.launch {
        // The import runs only while the activity intent still carries data. The cancel handlers
        // and earlier imports clear it, so a dialog left over from an earlier intent does nothing.
        // The file itself comes from uri, not from this value.
        val intentData = this@runImportChoice.getActivity()?.getIntent()?.getData()
        if (intentData != null) {
            // Option 0 is "replace". The existing user data is cleared just before the import, and
            // only when it runs, so the imported rows are not wiped afterwards.
            if (which == 0) {
                dbHandler.clearUserData()
            }
            CsvBackup().importFromUri(builder.context, uri)
        }
        // Clearing the data stops the same file from being offered again when the fragment handles
        // the intent later. This call runs on the IO thread.
        host.intent?.setData(null)
        // dismissAndReset reloads the list and changes views, so it has to run on the UI thread. A
        // fragment the user has left reloads in onResume instead.
        host.runOnUiThread { if (isAdded) dismissAndReset(dialog) }
    }
}

/** Cancels the import operation, clearing the intent data. */
private fun KeysListFragment.cancelImportChoice(dialog: DialogInterface, which: Int) {
    // Cancelling clears the intent data so the same file is not offered again.
    this@cancelImportChoice.getActivity()?.getIntent()?.setData(null)
}

/** Shows a confirmation dialog to replace all current phrases with the imported database. */
internal fun KeysListFragment.showReplaceImportDialog(uri: Uri) {
    val options = arrayOf<CharSequence>(this.getString(R.string.replace_with_current_phrases))
    val builder = AlertDialog.Builder(requireContext())
    builder.setTitle(this.getString(R.string.import_the_phrases))
    builder.setItems(options) { dialog: DialogInterface, which: Int -> importReplacingFromUri(uri, dialog, which) }
    builder.setNegativeButton(this.getString(R.string.cancel)) { dialog: DialogInterface, which: Int -> cancelImportReplace(dialog, which) }
    builder.show()
}

/** Imports the database from the given URI, replacing all current phrases and folders. */
private fun KeysListFragment.importReplacingFromUri(uri: Uri, dialog: DialogInterface, which: Int) {
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val host = requireActivity()
    if (requireActivity().findViewById<ProgressBar>(ViewIds.progressBar) != null) {
        requireActivity().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
    }
    scope.launch {
        val intentData = this@importReplacingFromUri.getActivity()?.getIntent()?.getData()
        if (intentData != null) {
            dbHandler.importDatabaseFromUri(uri)
        }
        host.intent?.setData(null)
        host.runOnUiThread { if (isAdded) dismissAndReset(dialog) }
    }
}

/** Cancels the replace-import operation and clears the intent data. */
private fun KeysListFragment.cancelImportReplace(dialog: DialogInterface, which: Int) {
    this@cancelImportReplace.getActivity()?.getIntent()?.setData(null)
}

/** Shows a confirmation dialog to replace current data from an input stream file. */
internal fun KeysListFragment.showImportStreamDialog(inputStream: InputStream) {
    val options = arrayOf<CharSequence>(this.getString(R.string.replace_with_current_phrases))
    val builder = AlertDialog.Builder(requireContext())
    builder.setTitle(this.getString(R.string.import_the_phrases))
    builder.setItems(options) { dialog: DialogInterface, which: Int -> importReplacingFromStream(inputStream, dialog, which) }
    builder.setNegativeButton(this.getString(R.string.cancel)) { dialog: DialogInterface, which: Int -> cancelImportStream(dialog, which) }
    builder.show()
}

/** Imports the database from the given input stream, replacing all current phrases and folders. */
private fun KeysListFragment.importReplacingFromStream(inputStream: InputStream, dialog: DialogInterface, which: Int) {
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val host = requireActivity()
    if (requireActivity().findViewById<ProgressBar>(ViewIds.progressBar) != null) {
        requireActivity().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
    }
    scope.launch {
        val intentData = this@importReplacingFromStream.getActivity()?.getIntent()?.getData()
        if (intentData != null) {
            dbHandler.importDatabaseFromStream(inputStream)
        }
        host.intent?.setData(null)
        host.runOnUiThread { if (isAdded) dismissAndReset(dialog) }
    }
}

/** Cancels the stream import operation and clears the intent data. */
private fun KeysListFragment.cancelImportStream(dialog: DialogInterface, which: Int) {
    this@cancelImportStream.getActivity()?.getIntent()?.setData(null)
}

// ═══════════════════════════════════════════════════════════════════════════════
// SPECIAL FOLDERS
// ═══════════════════════════════════════════════════════════════════════════════

/** Adds the special Clipboard folder on first launch if it has not been added yet. */
internal fun KeysListFragment.addClipboardFolderIfNeeded() {
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity())
    // This flag makes the folder creation happen once. It is written only after the folder is
    // inserted and its id is stored.
    if (!sharedPref.getBoolean("CLIPBOARD_FOLDER_ADDED", false)) {
        val clipboardFolder = SavedItem()
        clipboardFolder.icon = "📋"
        clipboardFolder.title = this.getString(R.string.clipboard)
        // The id returned by insertFolder is stored as a string and used later to find this
        // folder.
        val folderId = this.dbHandler.insertFolder(clipboardFolder).toString()
        SpecialFolders.setClipboardFolderId(requireContext(), folderId)
        KeyboardSettings(requireContext()).SettingsActions().logEvent(this.firebaseAnalytics, "add_clipboard_folder", HashMap<String, String>())
        val editor = sharedPref.edit()
        editor.putBoolean("CLIPBOARD_FOLDER_ADDED", true)
        editor.apply()
    }
}

/**
 * Saves new clipboard items as clipboard entries when automatic clipboard saving is enabled.
 */
@SuppressLint("Range")
internal fun KeysListFragment.saveClipboardPhrases() {
    if (!isPremiumLimitReached()) return
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
    // saving_clipboard defaults to true, so saving is on unless the user turned it off. With no
    // primary clip there is nothing to save.
    if (sharedPref == null || !sharedPref.getBoolean("saving_clipboard", true) || clipboardManager?.hasPrimaryClip() != true) return
    // The !! throws if the cursor is null.
    val cursor = this.dbHandler.getPhrasesCursor(SpecialFolders.clipboardFolderId(requireContext()))!!
    // On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not run.
    cursor.moveToFirst()
    val cbPhrases = ArrayList<String?>()
    while (!cursor.isAfterLast) {
        cbPhrases.add(cursor.getString(cursor.getColumnIndex("phrase")))
        cursor.moveToNext()
    }
    cursor.close()
    var changed = false
    val clipItemCount = (clipboardManager?.primaryClip?.itemCount ?: 0)
    for (i in 0..<clipItemCount) {
        val result = (clipboardManager?.primaryClip?.getItemAt(i)?.text ?: continue).toString()
        // A clip item is skipped when its text exactly matches a phrase already in the clipboard
        // folder.
        if (!cbPhrases.contains(result)) {
            val phrase = Folder()
            phrase.text = result
            phrase.color = "#9C88FF"
            // The title is the first 10 characters of the trimmed text. For example, "
            // hello world  " gives "hello worl". Text whose trimmed length is under 10 keeps its
            // untrimmed form.
            phrase.title = if (phrase.text.trim().length >= 10) phrase.text.trim().substring(0, 10) else phrase.text
            this.dbHandler.insertPhrase(phrase, SpecialFolders.clipboardFolderId(requireContext()))
            changed = true
        }
    }
    // The list is reloaded only when at least one phrase was inserted.
    if (changed) this.reloadPhrases()
}

/**
 * Creates an email templates folder with FYI, B&R and ASAP phrases, and inserts a home address phrase.
 */
internal fun KeysListFragment.addTemplatePhrases() {
    val emailTemplatesFolder = SavedItem()
    emailTemplatesFolder.title = this.getString(R.string.email_templates)
    emailTemplatesFolder.icon = "📨"
    val date = Date()
    val cal = GregorianCalendar()
    cal.time = date

    // Each item gets a timestamp one second after the one before it, so sorting by date keeps the
    // insertion order. Starting from now as t: the folder and FYI get t+1, B&R t+2, ASAP t+3, the
    // address t+4 and the email t+5.
    cal.add(Calendar.SECOND, 1)
    emailTemplatesFolder.createdDate = cal.time.toString()
    // folderId holds the id of the new folder, and the template phrases are inserted into that
    // folder.
    emailTemplatesFolder.folderId = this.dbHandler.insertFolder(emailTemplatesFolder).toString()
    val fyi = createPhrase("FYI", "#E84393", this.getString(R.string.for_your_information))
    fyi.createdDate = cal.time.toString()
    val br = createPhrase("B&R", "#E1B12C", this.getString(R.string.best_regards))

    cal.add(Calendar.SECOND, 1)
    br.createdDate = cal.time.toString()


    val asap = createPhrase("ASAP", "#44BD32", this.getString(R.string.as_soon_as_possible))

    cal.add(Calendar.SECOND, 1)
    asap.createdDate = cal.time.toString()

    this.dbHandler.insertPhrase(fyi, emailTemplatesFolder.folderId)
    this.dbHandler.insertPhrase(br, emailTemplatesFolder.folderId)
    this.dbHandler.insertPhrase(asap, emailTemplatesFolder.folderId)
    val address = createPhrase(this.getString(R.string.my_home_address), "#EE5A24", this.getString(R.string.my_home_address_value))

    cal.add(Calendar.SECOND, 1)
    address.createdDate = cal.time.toString()

    val email = createPhrase(this.getString(R.string.my_email), "#1B78CC", this.getString(R.string.my_email_value))

    cal.add(Calendar.SECOND, 1)
    email.createdDate = cal.time.toString()

    this.dbHandler.insertPhrase(address)
}

/** Adds the special Trash folder on first launch if it has not been added yet. */
internal fun KeysListFragment.addTrashFolderIfNeeded() {
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity())
    // This flag makes the Trash folder get created only once. It is set after the folder id is
    // stored.
    if (!sharedPref.getBoolean("TRASH_FOLDER_ADDED", false)) {
        val trashFolder = SavedItem()
        trashFolder.icon = "🗑️"
        trashFolder.title = this.getString(R.string.trash)
        val folderId = this.dbHandler.insertFolder(trashFolder).toString()
        SpecialFolders.setTrashFolderId(requireContext(), folderId)
        KeyboardSettings(requireContext()).SettingsActions().logEvent(this.firebaseAnalytics, "add_trash_folder", HashMap<String, String>())
        val editor = sharedPref.edit()
        editor.putBoolean("TRASH_FOLDER_ADDED", true)
        editor.apply()
    }
}

/**
 * Adds template phrases on first app open, unless the ADD_TEMPLATE_PHRASES preference is disabled,
 * and then clears both preference flags.
 */
internal fun KeysListFragment.addTemplatePhrasesOnFirstOpen() {
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity())
    val addTemplatePhrases = sharedPref.getBoolean("ADD_TEMPLATE_PHRASES", true)
    val firstOpenTime = sharedPref.getBoolean("FIRST_OPEN_TIME", true)
    // Nothing happens after the first open. Both flags are cleared only when templates are added.
    // If ADD_TEMPLATE_PHRASES is false, FIRST_OPEN_TIME stays true and this check runs again on
    // every call.
    if (!firstOpenTime) return
    if (addTemplatePhrases) {
        this.addTemplatePhrases()
        val editor = sharedPref.edit()
        editor.putBoolean("ADD_TEMPLATE_PHRASES", false)
        editor.putBoolean("FIRST_OPEN_TIME", false)
        editor.apply()
    }
}

/** Creates a new Folder with the given description, color, and text. */
private fun createPhrase(description: String, color: String, text: String): Folder {
    val phrase = Folder()
    phrase.title = description
    phrase.color = color
    phrase.text = text
    return phrase
}

// ═══════════════════════════════════════════════════════════════════════════════
// DB & KEYBOARD SYNC
// ═══════════════════════════════════════════════════════════════════════════════

/** Reloads folders and phrases from the database into allPhrases and syncs them via KeyboardSettings. */
@SuppressLint("Range")
internal fun KeysListFragment.refreshKeysList() {
    // Order matters here. Folders are loaded and synced first. Phrases are then synced on their
    // own and appended after the folders, so folders always come first in allPhrases.
    this.allPhrases.clear()
    this.fixedPhrases.clear()
    loadFoldersFromDb()
    syncKeyItems()
    val realAllPhrases = loadPhrasesFromDb()
    syncKeyItemsList(realAllPhrases)
    this.allPhrases.addAll(realAllPhrases)
}

/**
 * Builds the confirmation message shown before moving selected keys (folders, items,
 * or a mix) to the trash folder. Respects Arabic localization for custom pluralization.
 */
internal fun KeysListFragment.buildMoveToTrashMessage(): String {
    // For Arabic, hand-written messages for one, two and many replace the message built from
    // string resources.
    val arabic = "ar" == Locale.getDefault().language
    var msg = this.getString(R.string.move) + " " + keysAdapter.selectedItemCount + " " + this.getString(
            if (keysAdapter.selectedItemCount == 1) R.string.phrase else R.string.phrases
        ) + " " + this.getString(R.string.to_trash_folder) + "?"
    if (arabic) {
        msg = if (keysAdapter.selectedItemCount == 1) {
            "نقل عبارة واحدة إلى مجلد المحذوفات؟"
        } else if (keysAdapter.selectedItemCount == 2) {
            "نقل عباراتان إلى مجلد المحذوفات؟"
        } else {
            "نقل " + keysAdapter.selectedItemCount + " عبارات إلى مجلد المحذوفات؟"
        }
    }
    // selectionType is -1 when nothing has been seen yet, 0 for folders only, 1 for phrases only
    // and 2 for a mix. The loop stops at the first mix. An empty selection stays at -1 and gets
    // the phrase message.
    var selectionType = -1
    for (position in keysAdapter.getSelectedItems()) {
        // Selected positions index into visiblePhrases, the list the adapter shows.
        val phrase = this.visiblePhrases[position]
        if (phrase.kind == PhraseItem.Kind.Folder) {
            if (selectionType == -1) {
                selectionType = 0
            } else if (selectionType == 1) {
                selectionType = 2
                break
            }
        } else {
            if (selectionType == -1) {
                selectionType = 1
                continue
            }
            if (selectionType == 0) {
                selectionType = 2
                break
            }
        }
    }
    if (selectionType == 0) {
        msg = this.getString(R.string.move) + " " + keysAdapter.selectedItemCount + " " + this.getString(
                if (keysAdapter.selectedItemCount == 1) R.string.folder else R.string.folders
            ) + " " + this.getString(R.string.to_trash_folder) + "?"
        if (arabic) {
            msg = if (keysAdapter.selectedItemCount == 1) {
                "نقل مجلد واحد إلى مجلد المحذوفات؟"
            } else if (keysAdapter.selectedItemCount == 2) {
                "نقل مجلدان إلى مجلد المحذوفات؟"
            } else {
                "نقل " + keysAdapter.selectedItemCount + " مجلدات إلى مجلد المحذوفات؟"
            }
        }
    } else if (selectionType == 2) {
        msg = this.getString(R.string.move) + " " + keysAdapter.selectedItemCount + " " + this.getString(R.string.keys_and_folders) + " " + this.getString(
                R.string.to_trash_folder
            ) + "?"
        if (arabic) {
            msg = "نقل " + keysAdapter.selectedItemCount + " من المجلدات والمفاتيح  إلى مجلد المحذوفات؟"
        }
    }
    return msg
}

/** Loads all folders from the database and adds those with parent id "0" to allPhrases. */
@SuppressLint("Range")
private fun KeysListFragment.loadFoldersFromDb() {
    val allFoldersCursor = this.dbHandler.getAllFoldersCursor()
    allFoldersCursor.moveToFirst()
    // foldersCount ends up as the number of folder rows, including the trash row that is skipped
    // below.
    this.foldersCount = 0
    while (!allFoldersCursor.isAfterLast) {
        this.foldersCount++
        val item = PhraseItem()
        item.id = allFoldersCursor.getString(allFoldersCursor.getColumnIndex("folderId"))
        // The trash folder row is not shown as an item.
        if (item.id != SpecialFolders.trashFolderId(requireContext())) {
            item.title = allFoldersCursor.getString(allFoldersCursor.getColumnIndex("title"))
            item.icon = allFoldersCursor.getString(allFoldersCursor.getColumnIndex("icon"))
            // timestamp is read only when it is stored as text. Other types leave createdDate unset.
            if (allFoldersCursor.getType(allFoldersCursor.getColumnIndex("timestamp")) == (Cursor.FIELD_TYPE_STRING)) {
                item.createdDate = allFoldersCursor.getString(allFoldersCursor.getColumnIndex("timestamp"))
            }
            item.pasteInOrder = allFoldersCursor.getInt(allFoldersCursor.getColumnIndex("pastByOrder")) == 1
            item.kind = PhraseItem.Kind.Folder

            // The icon emoji decides the kind: 🎲 makes a random-phrase folder and 🌄 a media
            // folder.
            if (item.icon == "🎲") {
                item.kind = PhraseItem.Kind.RandomPhrase
            } else if (item.icon == "🌄") {
                item.kind = PhraseItem.Kind.MediaFolder
            }
            val parentFolderIndex = allFoldersCursor.getColumnIndex("parentFolderId")
            // getColumnIndex returns -1 when the cursor has no such column. In that case
            // parentFolderId is not set.
            if (parentFolderIndex >= 0) {
                item.parentFolderId = (allFoldersCursor.getInt(parentFolderIndex)).toString()
            }
            // Media folders count their photos. Other folders count their subfolders into
            // subfolderCount and their phrases into phraseCount.
            if (item.icon == "🌄") {
                val photosCursor = this.dbHandler.getPhotosCursor(item.id)
                item.photoCount = photosCursor?.count ?: 0
                photosCursor?.close()
            } else {
                val subfoldersCursor = this.dbHandler.getSubfolderCursor(item.id)
                item.subfolderCount = (subfoldersCursor?.count ?: 0)
                subfoldersCursor?.close()
                val phrasesCursor = this.dbHandler.getPhrasesCursor(item.id)
                item.phraseCount = phrasesCursor?.count ?: 0
                phrasesCursor?.close()
            }

            // Only folders whose parent is "0" are listed at the top level.
            if (item.parentFolderId == "0") {
                this.allPhrases.add(item)
            }
        }
        allFoldersCursor.moveToNext()
    }
    allFoldersCursor.close()
    // The readable database is closed once all rows have been read.
    this.dbHandler.readableDatabase.close()
}

/**
 * Loads all phrases from the database, populates fixedPhrases, and returns the phrases
 * whose folder id is "-1" or "0".
 */
@SuppressLint("Range")
private fun KeysListFragment.loadPhrasesFromDb(): MutableList<PhraseItem> {
    val phrasesCursor = this.dbHandler.getAllPhrasesCursor()
    phrasesCursor.moveToFirst()
    // This count includes photos as well as phrases.
    MyApplication.phrasesCount = this.dbHandler.getPhraseAndPhotoCount()
    val realAllPhrases: MutableList<PhraseItem> = ArrayList<PhraseItem>()
    while (!phrasesCursor.isAfterLast) {
        val item = PhraseItem()
        // folderId is read only when it is stored as text. Otherwise parentFolderId stays "".
        if (phrasesCursor.getType(phrasesCursor.getColumnIndex("folderId")) == (Cursor.FIELD_TYPE_STRING)) {
            item.parentFolderId = phrasesCursor.getString(phrasesCursor.getColumnIndex("folderId"))
        }
        item.id = phrasesCursor.getString(phrasesCursor.getColumnIndex("phraseId"))
        item.title = phrasesCursor.getString(phrasesCursor.getColumnIndex("title"))
        item.text = phrasesCursor.getString(phrasesCursor.getColumnIndex("phrase"))
        item.createdDate = phrasesCursor.getString(phrasesCursor.getColumnIndex("timestamp"))
        item.color = phrasesCursor.getString(phrasesCursor.getColumnIndex("color"))
        // fixedPhrases records the id and folder of every phrase, including phrases inside
        // subfolders.
        val key: PhraseItem = PhraseItem()
        key.id = item.id
        key.parentFolderId = item.parentFolderId
        this.fixedPhrases.add(key)
        // Only phrases in folder "-1" or "0" are returned for the top-level list.
        if (item.parentFolderId == "-1" || item.parentFolderId == "0") realAllPhrases.add(item)
        phrasesCursor.moveToNext()
    }
    phrasesCursor.close()
    this.dbHandler.readableDatabase.close()
    return realAllPhrases
}

// ═══════════════════════════════════════════════════════════════════════════════
// IMPORT / INTENT HANDLING
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Handles an ACTION_VIEW intent (e.g. a backup file opened from another app).
 * Checks validity and premium status before showing the import choice dialog.
 */
internal fun KeysListFragment.handleViewIntent() {
    // All three must hold: a VIEW action, a MIME type and a data URI.
    if (Intent.ACTION_VIEW == requireActivity().intent.action && requireActivity().intent?.type != null && requireActivity().intent?.data != null) {
        // An invalid file shows an error, and its data is cleared so it is not checked again.
        if (!CsvBackup().isValidBackup(requireContext(), (requireActivity().intent?.data)!!)) {
            showImportError()
            requireActivity().intent?.setData(null)
        } else if (MyApplication.isPro) {
            showImportChoices(requireActivity().intent?.data!!)
        } else {
            requireActivity().intent?.setData(null)
            showGoPremiumAlert(this.getString(R.string.this_feature_available_only_for_premium))
        }
    }
}

/** Opens an input stream from the given content URI and routes to the appropriate import flow. */
internal fun KeysListFragment.importFromContentUri(uri: Uri) {
    try {
        val inputStream = requireActivity().contentResolver.openInputStream(uri)
        if (inputStream != null) {
            // The header decides the route. A SQLite file goes to a full database replace.
            // Anything else goes through the CSV checks in handleViewIntent.
            if (isSqliteDatabase(inputStream)) {
                if (MyApplication.isPro) showReplaceImportDialog(uri)
                else {
                    requireActivity().intent?.setData(null)
                    showGoPremiumAlert(this.getString(R.string.this_feature_available_only_for_premium))
                }
            } else {
                this.handleViewIntent()
            }
            // The replace dialog gets the uri and not this stream, so the stream can be closed as
            // soon as the dialog is shown.
            inputStream.close()
        }
    } catch (_: IOException) {
        showImportError()
        requireActivity().intent?.setData(null)
    }
}

/** Handles an incoming ACTION_VIEW intent, importing the content based on its URI scheme. */
internal fun KeysListFragment.handleIncomingIntent() {
    if (requireActivity().intent.action == Intent.ACTION_VIEW) {
        val data: Uri? = requireActivity().intent.data
        if (data != null) {
            // Only content and file URIs are handled. Other schemes are ignored.
            if (data.scheme == "content") importFromContentUri(data)
            else if (data.scheme == "file") importFromFileUri(data)
        }
    }
}

/** Opens an input stream from the given file URI and routes to the appropriate import flow. */
internal fun KeysListFragment.importFromFileUri(uri: Uri) {
    try {
        val inputStream = requireActivity().contentResolver.openInputStream(uri)
        if (inputStream != null) {
            if (isSqliteDatabase(inputStream)) {
                // The dialog gets a fresh stream: this one has lost its header bytes and is closed below.
                if (MyApplication.isPro) showImportStreamDialog(requireActivity().contentResolver.openInputStream(uri)!!)
                else {
                    requireActivity().intent?.setData(null)
                    showGoPremiumAlert(this.getString(R.string.this_feature_available_only_for_premium))
                }
            } else this.handleViewIntent()
            inputStream.close()
        }
    } catch (_: IOException) {
        showImportError()
        requireActivity().intent?.setData(null)
    }
}

/** Checks whether the input stream starts with the SQLite file header signature. */
internal fun KeysListFragment.isSqliteDatabase(inputStream: InputStream): Boolean {
    // A SQLite file begins with the 16-byte header "SQLite format 3" followed by a NUL byte, so
    // comparing the first 16 bytes tells a database restore apart from a CSV backup.
    val sqliteHeader = "SQLite format 3\u0000".toByteArray()
    val buffer = ByteArray(sqliteHeader.size)
    return try {
        // This read moves the stream position forward by the bytes it reads. Any bytes it does not
        // fill stay zero in the buffer.
        inputStream.read(buffer, 0, buffer.size)
        buffer.contentEquals(sqliteHeader)
    } catch (_: IOException) {
        false
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// MISC
// ═══════════════════════════════════════════════════════════════════════════════

/** Counts the total number of media folder items in allPhrases. */
internal fun KeysListFragment.countMediaFolders(): Int {
    var count = 0
    // Media folders are recognised by their 🌄 icon.
    for (item in this.allPhrases) if (item.icon == "🌄") ++count
    return count
}

/** Removes old media/photo items from the database, once only (tracked by preference). */
internal fun KeysListFragment.removeOldMediaItems() {
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity())
    val removeOldMediaItems = sharedPref.getBoolean("REMOVE_OLD_MEDIA_ITEMS", false)
    // The photo wipe runs once. The flag makes later calls skip it.
    if (!removeOldMediaItems) {
        this.dbHandler.deleteAllPhotos()
        val editor = sharedPref.edit()
        editor.putBoolean("REMOVE_OLD_MEDIA_ITEMS", true)
        editor.apply()
    }
}

/** Sets Firebase Analytics user properties for phrase count and build ID. */
internal fun KeysListFragment.setAnalyticsUserProperties() {
    this.firebaseAnalytics.setUserProperty("android_phrases_count", MyApplication.phrasesCount.toString())
    // Build.ID is the build label of the system image, the same on every device with that build.
    // It does not identify a device.
    this.firebaseAnalytics.setUserProperty("android_id", Build.ID)
}

/** Syncs the full items list to the keyboard via KeyboardSettings. */
internal fun KeysListFragment.syncKeyItems() {
    val sync = KeyboardSettings(requireContext()).SettingsActions()
    sync.sortKeys(this.allPhrases)
}

/** Syncs a specific items list to the keyboard via KeyboardSettings. */
private fun KeysListFragment.syncKeyItemsList(items: MutableList<PhraseItem>) {
    val sync = KeyboardSettings(requireContext()).SettingsActions()
    sync.sortKeys(items)
}

/** Reloads phrases, clears the intent, dismisses the dialog, and hides the progress spinner. */
private fun KeysListFragment.dismissAndReset(dialog: DialogInterface) {
    // The list is reloaded before the dialog is dismissed, and the spinner is hidden last.
    this.reloadPhrases()
    this.getActivity()?.getIntent()?.setData(null)
    dialog.dismiss()
    val progressbar = requireActivity().findViewById<ProgressBar>(ViewIds.progressBar)
    if (progressbar != null) progressbar.visibility = View.GONE
}
