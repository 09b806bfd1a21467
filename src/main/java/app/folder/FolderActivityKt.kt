/*
 * Turns the database rows of one folder into the list that FolderActivity shows, and builds the
 * confirmation texts, search filtering, selection and move flow around that list. Every function
 * takes the activity and works on its shared state. allItems holds everything loaded, visibleItems
 * is what the adapter shows (either the same list object or a filtered copy), and keysAdapter and
 * itemTouchHelper are rebuilt on each refresh. refreshList is the main path: it updates the cached
 * count, reloads through loadPhotos or loadFolders, reapplies any search query, sets the empty
 * state and recreates the adapter. currentFolder must be set, normally by initFolder, before the
 * loaders run, because they dereference it with !!.
 */
@file:JvmName("FolderActivityKt")

package app.folder

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.view.Menu
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import app.backup.DatabaseHelper
import app.backup.DragCallback
import app.backup.KeyboardSettings
import app.backup.SpecialFolders
import app.keylist.KeyListAdapter
import app.model.PhraseItem
import app.model.SavedItem

import app.views.ViewIds

import com.dralanor.lazyboard.Activities.SelectFolderActivity
import com.dralanor.lazyboard.Activities.folder_activity.ContentFolderBinding
import com.dralanor.lazyboard.Activities.folder_activity.FolderActivity
import com.dralanor.lazyboard.Activities.widgets.clipboard.ClipboardWidget
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.google.android.material.textfield.TextInputEditText

import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The wording depends on the folder: a media folder gets the permanent photo-delete text, the
 * trash folder gets the permanent-erase text, and any other folder gets the move-to-trash text.
 * For the last two cases currentFolder must be non-null.
 */
fun buildDeleteConfirmation(folderActivity: FolderActivity): String {
    if (folderActivity.isMediaFolder) return buildDeletePhotosMessage(folderActivity)
    val currentFolder = folderActivity.currentFolder!!
    if (currentFolder.folderId == SpecialFolders.trashFolderId(folderActivity)) {
        return folderActivity.getString(
            R.string.are_you_sure_you_want_to_permanently_erase_the_items_in_the_trash
        )
    }
    return buildMoveToTrashMessage(folderActivity)
}

/**
 * The count comes from the adapter's selected items, and the singular word is used only for
 * exactly 1, so 0 takes the plural. For 3 selected photos the text is delete, " 3 ", the plural
 * photo word, " ", permanently and "?". The Arabic else branch builds the same string as title.
 */
private fun buildDeletePhotosMessage(folderActivity: FolderActivity): String {
    val currentLang = Locale.getDefault().language
    val selectedCount = folderActivity.getKeysAdapter().selectedItemCount
    val itemWord = folderActivity.getString(
        if (selectedCount == 1) R.string.photo else R.string.photos
    )
    val title = folderActivity.getString(R.string.delete) +
            " " + selectedCount +
            " " + itemWord + " " +
            folderActivity.getString(R.string.permanently) + "?"
    // Arabic uses its own wording for one and two items
    return when {
        // Only the default locale's language code is compared, so every Arabic region takes this
        // branch; fixed texts replace the counted form for 1 and 2, and other counts fall back to
        // the built string.
        currentLang == "ar" -> when (selectedCount) {
            1 -> "حذف صورة واحدة نهائياً؟"
            2 -> "حذف صورتان نهائياً؟"
            else -> folderActivity.getString(R.string.delete) + " " +
                    selectedCount + " " +
                    itemWord + " " +
                    folderActivity.getString(R.string.permanently) + "?"
        }
        else -> title
    }
}

/**
 * This has the same shape as buildDeletePhotosMessage, but with the phrase words and the trash
 * destination. The count covers every selected row, whatever its kind.
 */
private fun buildMoveToTrashMessage(folderActivity: FolderActivity): String {
    val currentLang = Locale.getDefault().language
    val selectedCount = folderActivity.getKeysAdapter().selectedItemCount
    val itemWord = folderActivity.getString(
        if (selectedCount == 1) R.string.phrase else R.string.phrases
    )
    val title = folderActivity.getString(R.string.move) + " " +
            selectedCount + " " +
            itemWord + " " +
            folderActivity.getString(R.string.to_trash_folder) + "?"
    // Arabic uses its own wording for one and two items
    return when {
        currentLang == "ar" -> when (selectedCount) {
            1 -> "نقل عبارة واحدة إلي مجلد المحذوفات؟"
            2 -> "نقل عباراتان إلي مجلد المحذوفات؟"
            else -> folderActivity.getString(R.string.move) + " " +
                    selectedCount + " " +
                    itemWord + " " +
                    folderActivity.getString(R.string.to_trash_folder) + "?"
        }
        else -> title
    }
}

/**
 * This is for one key, so no count is shown. The phrase word is used only for Kind.Phrase; every
 * other kind, including media and random folders, gets the folder word. In Arabic one of two fixed
 * texts is returned.
 */
fun buildDeleteMessage(folderActivity: FolderActivity, key: PhraseItem): String {
    val currentLang = Locale.getDefault().language
    val itemWord = folderActivity.getString(
        if (key.kind == PhraseItem.Kind.Phrase) R.string.phrase else R.string.folder
    )
    val title = folderActivity.getString(R.string.delete) +
            " " + itemWord + " " +
            folderActivity.getString(R.string.permanently) + "?"
    return when {
        currentLang == "ar" -> when (key.kind) {
            PhraseItem.Kind.Phrase -> "حذف العبارة نهائياً؟"
            else -> "حذف المجلد نهائياً؟"
        }
        else -> title
    }
}

/**
 * Rebuilds allItems for a normal folder. Subfolders are read and sorted, phrases are read and
 * sorted on their own, and the phrases are appended last, so folders always come before phrases.
 * The lint suppression covers the getColumnIndex results passed straight into getString.
 */
@SuppressLint("Range")
fun loadFolders(folderActivity: FolderActivity) {
    val currentFolder = folderActivity.currentFolder!!
    // The clipboard folder is shown by the widget, so let it reload its list
    if (currentFolder.folderId == SpecialFolders.clipboardFolderId(folderActivity)) {
        val appWidgetManager = AppWidgetManager.getInstance(folderActivity)
        // Every placed ClipboardWidget instance is asked to refetch its keys_list_view collection;
        // if no widget is placed, the id array is empty and nothing is notified.
        appWidgetManager.notifyAppWidgetViewDataChanged(
            appWidgetManager.getAppWidgetIds(
                ComponentName(
                    folderActivity,
                    ClipboardWidget::class.java
                )
            ), R.id.keys_list_view
        )
    }
    // Cleared first so that a reload never duplicates rows. After refreshList, visibleItems can be
    // this same list object, so it empties too.
    folderActivity.allItems.clear()
    val db = folderActivity.dbHelper
    var cursor = db.getSubfolderCursor(currentFolder.folderId)
    // On an empty cursor, moveToFirst leaves the cursor after the last row, so the loop body never
    // runs.
    cursor!!.moveToFirst()
    while (!cursor.isAfterLast()) {
        val newItem = PhraseItem()
        val parentFolderIdIndex = cursor.getColumnIndex("parentFolderId")
        // This column may be missing, and getColumnIndex then returns -1, so parentFolderId keeps
        // its default. The other columns are read without this check.
        if (parentFolderIdIndex >= 0) {
            newItem.parentFolderId = cursor.getString(parentFolderIdIndex)
        }
        newItem.id = cursor.getString(cursor.getColumnIndex("folderId"))
        newItem.title = cursor.getString(cursor.getColumnIndex("title"))
        newItem.icon = cursor.getString(cursor.getColumnIndex("icon"))
        newItem.createdDate = cursor.getString(cursor.getColumnIndex("timestamp"))
        // Only the stored value 1 turns on pasteInOrder; any other number leaves it false.
        newItem.pasteInOrder = cursor.getInt(cursor.getColumnIndex("pastByOrder")) == 1
        // The kind is derived from the icon alone, by exact equality with the same icon strings
        // that initFolder writes for random and media folders. Any other icon, including one typed
        // by the user, gives a plain Folder.
        newItem.kind = when {
            newItem.icon == "\uD83C\uDF04" -> PhraseItem.Kind.MediaFolder
            newItem.icon == "\uD83C\uDFB2" -> PhraseItem.Kind.RandomPhrase
            else -> PhraseItem.Kind.Folder
        }
        // Each folder row runs three more queries: photoCount gets its photos, subfolderCount its
        // subfolders, phraseCount its phrases. A null cursor counts as 0.
        newItem.photoCount = db.getPhotosCursor(newItem.id)?.use { it.count } ?: 0
        // Each count cursor is closed by use right after its count is read.
        newItem.subfolderCount = db.getSubfolderCursor(newItem.id)?.use { it.count } ?: 0
        newItem.phraseCount = db.getPhrasesCursor(newItem.id)?.use { it.count } ?: 0
        folderActivity.allItems.add(newItem)
        cursor.moveToNext()
    }
    cursor.close()
    // The same variable is reused for the phrase cursor only after the folder cursor has been
    // closed.
    cursor = db.getPhrasesCursor(currentFolder.folderId)
    cursor!!.moveToFirst()
    val newPhrases = ArrayList<PhraseItem>()
    while (!cursor.isAfterLast()) {
        val newItem = PhraseItem()
        // For phrases, parentFolderId is the owning folder from the folderId column, and the
        // phrase's own id comes from phraseId.
        newItem.parentFolderId = cursor.getString(cursor.getColumnIndex("folderId"))
        newItem.id = cursor.getString(cursor.getColumnIndex("phraseId"))
        newItem.title = cursor.getString(cursor.getColumnIndex("title"))
        newItem.text = cursor.getString(cursor.getColumnIndex("phrase"))
        newItem.createdDate = cursor.getString(cursor.getColumnIndex("timestamp"))
        newItem.color = cursor.getString(cursor.getColumnIndex("color"))
        newPhrases.add(newItem)
        cursor.moveToNext()
    }
    cursor.close()
    // Each group is sorted by the keyboard settings' rule before the two are concatenated, so
    // sorting never mixes phrases in among folders.
    KeyboardSettings(folderActivity).SettingsActions().sortKeys(folderActivity.allItems)
    KeyboardSettings(folderActivity).SettingsActions().sortKeys(newPhrases)
    folderActivity.allItems.addAll(newPhrases)
}

/**
 * Sets two analytics user properties: the cached MyApplication.phrasesCount, which is current only
 * after refreshList has run, and the platform build ID string.
 */
fun logDeviceInfo(folderActivity: FolderActivity) {
    folderActivity.firebaseAnalytics.setUserProperty(
        "android_phrases_count",
        MyApplication.phrasesCount.toString()
    )
    folderActivity.firebaseAnalytics.setUserProperty(
        "android_id",
        Build.ID
    )
}

/**
 * Fills allItems with the photos of the current media folder. A null title or path becomes "", so
 * filterItems can lowercase both fields without a null check. The file path is kept in text.
 */
@SuppressLint("Range")
fun loadPhotos(folderActivity: FolderActivity) {
    folderActivity.allItems.clear()
    val db = folderActivity.dbHelper
    val currentFolder = folderActivity.currentFolder!!
    val cursor = db.getPhotosCursor(currentFolder.folderId)
    cursor!!.moveToFirst()
    while (!cursor.isAfterLast()) {
        val newItem = PhraseItem()
        newItem.id = cursor.getString(cursor.getColumnIndex("photo_id"))
        newItem.parentFolderId = cursor.getString(cursor.getColumnIndex("mediaId"))
        newItem.title = cursor.getString(cursor.getColumnIndex("photo_title")) ?: ""
        newItem.text = cursor.getString(cursor.getColumnIndex("photo_path")) ?: ""
        newItem.kind = PhraseItem.Kind.PHOTO
        folderActivity.allItems.add(newItem)
        cursor.moveToNext()
    }
    cursor.close()
    // The database is closed after the cursor has been read.
    db.getReadableDatabase().close()
}

fun refreshList(folderActivity: FolderActivity) {
    // The count is refreshed first because the empty-state check and the new adapter below both
    // read MyApplication.phrasesCount.
    MyApplication.phrasesCount = folderActivity.dbHelper.getPhraseAndPhotoCount()
    if (folderActivity.isMediaFolder) {
        loadPhotos(folderActivity)
    } else {
        loadFolders(folderActivity)
    }
    // searchView exists only after createOptionsMenu has run for a folder other than trash. A
    // non-empty query is reapplied, so a reload keeps the current filter.
    if (folderActivity.searchView != null && folderActivity.getSearchView().query.toString().length > 0) {
        filterItems(folderActivity, folderActivity.getSearchView().query.toString())
    } else {
        // This shares the list object rather than copying it, so later changes to allItems also
        // show up in visibleItems.
        folderActivity.visibleItems = folderActivity.allItems
    }
    if (folderActivity.visibleItems.isEmpty()) {
        folderActivity.getEmptyStateLayout().setVisibility(View.VISIBLE)
        folderActivity.getRecyclerView().setVisibility(View.GONE)
        // A non-pro user with at least 8 phrases and photos still sees the list instead of the
        // empty state. For example, with a count of 8 and no pro, the empty layout is hidden
        // again; the adapter is given the same isPro and count values.
        if (!MyApplication.isPro
            && MyApplication.phrasesCount >= 8
        ) {
            folderActivity.getEmptyStateLayout().setVisibility(View.GONE)
            folderActivity.getRecyclerView().setVisibility(View.VISIBLE)
        }
    } else {
        folderActivity.getEmptyStateLayout().setVisibility(View.GONE)
        folderActivity.getRecyclerView().setVisibility(View.VISIBLE)
    }
    // The adapter is rebuilt from visibleItems on every refresh, which clears any selection.
    setupRecyclerView(folderActivity)
}

/**
 * visibleItems is replaced by a fresh list, so allItems is never changed here. Both branches push
 * the result to the adapter with selecting set to false; the only difference is that an empty
 * result also shows a toast.
 */
fun filterItems(folderActivity: FolderActivity, query: String) {
    folderActivity.visibleItems = ArrayList()
    // Both sides are lowercased in the default locale and matched as substrings of title or text, so
    // "ab" matches a title "Cab". An empty query matches every item.
    val lowerQuery = query.lowercase(Locale.getDefault())
    for (item in folderActivity.allItems) {
        if (item.title.lowercase(Locale.getDefault()).contains(lowerQuery)
            || item.text.lowercase(Locale.getDefault()).contains(lowerQuery)
        ) {
            folderActivity.visibleItems.add(item)
        }
    }
    if (folderActivity.visibleItems.isEmpty()) {
        folderActivity.getKeysAdapter().updateKeys(
            folderActivity.visibleItems, MyApplication.isPro,
            MyApplication.phrasesCount, false
        )
        Toast.makeText(folderActivity, "No Data Found..", Toast.LENGTH_SHORT).show()
    } else {
        folderActivity.getKeysAdapter().updateKeys(
            folderActivity.visibleItems, MyApplication.isPro,
            MyApplication.phrasesCount, false
        )
    }
}

fun initFolder(folderActivity: FolderActivity) {
    // The extra is cast with as?, so a value of the wrong type leaves currentFolder null. When a
    // folder is found, its title and icon are copied into the name and icon views.
    if (folderActivity.getIntent().hasExtra("folder")) {
        folderActivity.currentFolder = (
            if (folderActivity.getIntent().getExtras() != null) folderActivity.getIntent()
                .getExtras()!!.getSerializable("folder") as? SavedItem else null
        )
        (folderActivity.findViewById<View>(ViewIds.folderName) as TextInputEditText).setText(
            folderActivity.currentFolder!!.title
        )
        (folderActivity.findViewById<View>(ViewIds.folderIcon) as AppCompatTextView).setText(
            folderActivity.currentFolder!!.icon
        )
    }
    // With no usable "folder" extra, a new folder row is inserted at once and its folderId becomes
    // the id insertFolder returns, as text.
    if (folderActivity.currentFolder == null) {
        folderActivity.currentFolder = SavedItem()
        val savedItem = folderActivity.currentFolder!!
        // Each .also is bound only to its own string literal. So the random and media branches
        // write their icon into the icon view, while a plain folder takes whatever icon the view
        // already shows.
        val icon = if (folderActivity.isRandom) "\uD83C\uDFB2"
        .also { (folderActivity.findViewById<View>(ViewIds.folderIcon) as AppCompatTextView).setText(it) }
        else if (!folderActivity.isMediaFolder) (folderActivity.findViewById<View>(ViewIds.folderIcon) as AppCompatTextView).text.toString()
        else "\uD83C\uDF04"
        .also { (folderActivity.findViewById<View>(ViewIds.folderIcon) as AppCompatTextView).setText(it) }
        savedItem.icon = icon
        savedItem.title = (folderActivity.findViewById<View>(ViewIds.folderName) as TextInputEditText).text.toString()
        // createdDate is stored as Date's toString text, not as a numeric timestamp.
        savedItem.createdDate = Date().toString()
        val db = folderActivity.dbHelper
        folderActivity.currentFolder!!.folderId =
            db.insertFolder(savedItem, folderActivity.parentFolderId)
                .toString()
    }
}

fun setupRecyclerView(folderActivity: FolderActivity) {
    // A new layout manager and adapter are built from visibleItems with selecting set to false;
    // the activity is passed twice, as both context and listener.
    folderActivity.layoutManager = LinearLayoutManager(folderActivity)
    folderActivity.keysAdapter = (
        KeyListAdapter(
            folderActivity.visibleItems,
            MyApplication.isPro, MyApplication.phrasesCount, false,
            folderActivity, folderActivity
        )
    )
    val recyclerView = folderActivity.getRecyclerView()
    recyclerView.setAdapter(folderActivity.getKeysAdapter())
    recyclerView.setLayoutManager(folderActivity.layoutManager)
    // Drag reordering is set up only outside the trash folder. There, any earlier helper is
    // detached before a new one is bound to the new adapter.
    if ((folderActivity.currentFolder?.folderId ?: 0) != SpecialFolders.trashFolderId(folderActivity)) {
        // The previous helper lets go of the list first, so only the new adapter's one is attached.
        folderActivity.itemTouchHelper?.attachToRecyclerView(null)
        folderActivity.itemTouchHelper = (
            ItemTouchHelper(
                DragCallback(
                    folderActivity.getKeysAdapter()
                )
            )
        )
        val helper = folderActivity.itemTouchHelper
        helper?.attachToRecyclerView(folderActivity.getRecyclerView())
    }
}

/**
 * Selection mode inflates selected_menu. Otherwise the title is reset, and every folder except
 * trash gets drag_drop_menu with search wired up. Trash gets selected_menu with the move action
 * hidden, so there it offers only the remaining selection actions.
 */
fun createOptionsMenu(folderActivity: FolderActivity, menu: Menu) {
    if (folderActivity.isSelecting) {
        folderActivity.getMenuInflater().inflate(R.menu.selected_menu, menu)
    } else {
        folderActivity.findViewById<Toolbar>(ViewIds.toolbar)!!.setTitle(folderActivity.getString(R.string.capital_folder))
        if (folderActivity.currentFolder?.folderId ?: 0 != SpecialFolders.trashFolderId(folderActivity)) {
            folderActivity.getMenuInflater().inflate(R.menu.drag_drop_menu, menu)
            val searchItem = menu.findItem(R.id.menu_search)
            // Stored on the activity so that refreshList can read and reapply the current query.
            folderActivity.searchView = (searchItem.getActionView() as SearchView)
            folderActivity.getSearchView().setOnQueryTextListener(object :
                SearchView.OnQueryTextListener,
                android.widget.SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Returning false leaves submit to the SearchView's default handling;
                    // filtering already runs on every change.
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // The selection menu's rebuild collapses the search with an empty query; the
                    // selected positions still index the shown rows.
                    if (!folderActivity.isSelecting) filterItems(folderActivity, newText)
                    return false
                }
            })
            folderActivity.getSearchView().setOnCloseListener(object : SearchView.OnCloseListener,
                android.widget.SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    // Closing the search shows allItems again and passes the current isSelecting
                    // to the adapter. Returning true tells the SearchView that this listener
                    // handled the close, which replaces its default clearing and dismissal.
                    KeyboardSettings(folderActivity).SettingsActions().logEvent(
                        folderActivity.firebaseAnalytics, "close_search_in_folder",
                        HashMap<String, String>()
                    )
                    folderActivity.visibleItems = folderActivity.allItems
                    folderActivity.getKeysAdapter().updateKeys(
                        folderActivity.visibleItems,
                        MyApplication.isPro,
                        MyApplication.phrasesCount,
                        folderActivity.isSelecting
                    )
                    return true
                }
            })
        } else {
            folderActivity.getMenuInflater().inflate(R.menu.selected_menu, menu)
            menu.findItem(R.id.menu_move).setVisible(false)
        }
    }
}

fun onSelectionChanged(folderActivity: FolderActivity, position: Int) {
    // Toggles the row at this position. When the count drops to 0, the activity's refresh runs;
    // otherwise the toolbar title shows the count, such as "3".
    folderActivity.getKeysAdapter().toggleSelection(position)
    val count = folderActivity.getKeysAdapter().selectedItemCount
    if (count == 0) folderActivity.refresh() else folderActivity.findViewById<Toolbar>(ViewIds.toolbar)!!
        .setTitle(count.toString())
}

fun onMoveOptionSelected(folderActivity: FolderActivity): Boolean {
    // Passes the selected positions on and returns true to mark the menu item as handled.
    openFolderSelector(folderActivity, folderActivity.getKeysAdapter().getSelectedItems())
    return true
}

fun openFolderSelector(folderActivity: FolderActivity, items: List<Int>) {
    // Sends three extras: phrase ids in "phrases", ids of every other kind in "folders", and the
    // current folder id in "insideFolderId", which is null when no folder is set.
    val intent = Intent(folderActivity, SelectFolderActivity::class.java)
    val phrases = ArrayList<String>()
    val folders = ArrayList<String>()
    // Positions index the shown list; each item's id goes to phrases or folders by its kind.
    for (i in items) {
        if (folderActivity.visibleItems.get(i).kind == PhraseItem.Kind.Phrase)
            phrases.add(folderActivity.visibleItems.get(i).id)
        else
            folders.add(folderActivity.visibleItems.get(i).id)
    }
    intent.putStringArrayListExtra("phrases", phrases)
    intent.putStringArrayListExtra("folders", folders)
    // The result comes back with request code 0.
    intent.putExtra("insideFolderId", folderActivity.currentFolder?.folderId)
    folderActivity.startActivityForResult(
        intent,
        0
    )
}

/**
 * Copies a photo picked from the device into the app's pictures folder, stores it in the current
 * media folder and reloads the list.
 */
fun addPhoto(folderActivity: FolderActivity, imageUri: Uri) {
    // Runs in the activity's lifecycleScope, so the work stops if the activity is destroyed.
    // Decoding and inserting run on the IO dispatcher, and the UI is updated back on the main
    // thread.
    folderActivity.lifecycleScope.launch {
        val saved = withContext(Dispatchers.IO) {
            // runCatching turns any exception, including the !! on a null stream or on an
            // undecodable bitmap, into a failure, and the failure becomes a false saved flag.
            runCatching {
                // use closes the input stream as soon as decoding ends, whether decoding succeeds
                // or fails.
                val bitmap = folderActivity.contentResolver.openInputStream(imageUri)!!.use { BitmapFactory.decodeStream(it) }
                // A helper of its own: insertPhoto closes its database, which the main thread may be using.
                DatabaseHelper(folderActivity, null).insertPhoto(folderActivity.currentFolder!!.folderId, "", folderActivity.saveBitmap(bitmap!!), null)
            }.isSuccess
        }
        (folderActivity.getBinding().second as ContentFolderBinding).progressBar.visibility = View.GONE
        // The progress bar is hidden on both outcomes, only a failure shows a toast, and the list
        // is reloaded either way.
        if (!saved) Toast.makeText(folderActivity, R.string.there_is_an_error, Toast.LENGTH_SHORT).show()
        refreshList(folderActivity)
    }
}
