/*
 * Builds the keyboard's list of Workspace items from the database: folders, their phrases or
 * photos, and an extra uncategorized item. A caller hands in lists that the Queries methods fill;
 * loadFolders with no parent walks every root folder, skips hidden special folders, and sends each
 * one to loadMediaItems or loadPhrases, while random-kind folders holding phrases are set aside in
 * randomFolders. addUncategorizedFolder later attaches those set-aside folders to an item built
 * from phrases stored under folder id "-1". loadAllPhrases returns a flat phrase list that ignores
 * folders. Every query shares the one DatabaseHelper and the default preferences held by the outer
 * class, and KeyboardSettings supplies subfolder loading, timestamp parsing and phrase sorting.
 */
package app.backup

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import androidx.preference.PreferenceManager
import app.model.Folder
import app.model.PhraseItem
import app.model.SavedItem
import app.model.Workspace
import com.dralanor.lazyboard.R
import java.util.Locale

/**
 * Holds the database helper and preferences that every query in Queries reads through, so one
 * loader serves all calls.
 */
class KeyboardItemsLoader(val context: Context) {
    private val database: DatabaseHelper = DatabaseHelper(context, null)
    /**
     * Nullable, so each check compares against false: when preferences is null, null == false is
     * false and the clipboard folder stays visible.
     */
    private val preferences: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Declared inner so its methods can reach the outer context, database and preferences.
     */
    inner class Queries {
        // Appends one Workspace per shown folder to keyboardItems. getColumnIndex can return -1
        // for a missing column, and the annotation only silences the lint warning about that. With
        // a parent folder, only that folder is loaded. Without one, every root folder is walked.
        // The list is then sorted by the user's chosen key.
        @SuppressLint("Range")
        fun loadFolders(
            parentFolder: SavedItem?,
            randomFolders: ArrayList<SavedItem>,
            keyboardItems: MutableList<Workspace>
        ) {

            // randomFolders is refilled on each call so repeated loads do not pile up duplicates;
            // keyboardItems is not cleared, so items append to whatever the caller already holds.
            randomFolders.clear()

            if (parentFolder == null) {
                val categoriesCursor = database.getAllFoldersCursor()
                // On an empty cursor isAfterLast is already true after moveToFirst, so the loop
                // body never runs.
                categoriesCursor?.moveToFirst()

                while (categoriesCursor?.isAfterLast != true) {
                    val folder = SavedItem()
                    val parentColumnIndex =
                        categoriesCursor?.getColumnIndex("parentFolderId") ?: 0
                    // A missing column gives -1, and parentFolderId then keeps whatever a new
                    // SavedItem starts with.
                    if (parentColumnIndex >= 0) {
                        // The integer is turned into text, so a stored 0 becomes "0" and matches
                        // the root check below.
                        folder.parentFolderId =
                            categoriesCursor?.getInt(parentColumnIndex).toString()
                    }

                    // Only root rows, those with parent "0", become keyboard items here; other
                    // rows fall through to moveToNext and are skipped.
                    if (folder.parentFolderId == "0") {
                        folder.folderId = categoriesCursor?.getString(
                            categoriesCursor.getColumnIndex("folderId")
                        ).toString()

                        // The clipboard folder is hidden only when the preference is explicitly
                        // false. The trash folder is hidden in every case.
                        if (preferences?.getBoolean("showing_clipboard", true) == false &&
                            folder.folderId == SpecialFolders.clipboardFolderId(context)
                        ) {
                            // Not shown on the keyboard
                        } else if (folder.folderId == SpecialFolders.trashFolderId(context)) {
                            // Not shown on the keyboard
                        } else {
                            // Titles are upper-cased with the default locale, which keeps the
                            // alphabetical sort below from splitting on case.
                            folder.title =
                                categoriesCursor?.getString(categoriesCursor.getColumnIndex("title"))
                                    ?.uppercase(Locale.getDefault())
                                    .toString()

                            folder.icon =
                                categoriesCursor?.getString(categoriesCursor.getColumnIndex("icon"))
                                    .toString()

                            folder.createdDate = categoriesCursor?.getString(
                                categoriesCursor.getColumnIndex("timestamp")
                            ).toString()


                            // This cursor is used only for its row count and is closed right away.
                            // Even a media-kind folder gets its count from the phrases table.
                            val phrasesCursor = database.getPhrasesCursor(
                                folder.folderId
                            )
                            folder.count = phrasesCursor?.count ?: 0
                            phrasesCursor?.close()
                            // pasteInOrder is true only when pastByOrder equals 1. Any other value
                            // gives false.
                            folder.pasteInOrder = categoriesCursor
                                    ?.getInt(categoriesCursor.getColumnIndex("pastByOrder")) ==
                                    1

                            val item = Workspace()

                            // The icon picks the kind. Any icon other than these two gives a
                            // plain folder.
                            item.type =
                                when (folder.icon) {
                                    "\ud83c\udfb2" -> PhraseItem.Kind.RandomPhrase
                                    "\ud83c\udf04" -> PhraseItem.Kind.MediaFolder
                                    else -> PhraseItem.Kind.Folder
                                }

                            item.folder = folder

                            when (item.type) {
                                PhraseItem.Kind.RandomPhrase -> {
                                    // Random folders are not added to the keyboard here. Only
                                    // those holding phrases (count) are collected, and
                                    // addUncategorizedFolder later attaches them as subfolders of the
                                    // uncategorized item.
                                    if (folder.count > 0)
                                        randomFolders.add(folder)
                                }
                                else -> {
                                    // Subfolders are loaded into the item before its phrases or
                                    // photos.
                                    KeyboardSettings(context).SettingsActions()
                                        .loadFolder(folder, item)

                                    // The same media icon that set item.type picks the photo
                                    // loader. Every other icon loads phrases.
                                    when (folder.icon) {
                                        "\ud83c\udf04" ->
                                            loadMediaItems(folder, item, keyboardItems)
                                        else -> loadPhrases(folder, item, keyboardItems)
                                    }
                                }
                            }
                        }

                    }

                    // Runs for every row, skipped or kept, so the loop always moves forward.
                    categoriesCursor?.moveToNext()

                }
                categoriesCursor?.close()

            } else {
                // The parent's item is always typed Folder whatever its icon, yet the media icon
                // still routes it to loadMediaItems below.
                val item = Workspace()
                item.type = PhraseItem.Kind.Folder
                item.folder = parentFolder

                KeyboardSettings(context).SettingsActions().loadFolder(parentFolder, item)

                when (parentFolder.icon) {
                    "\ud83c\udf04" ->
                        loadMediaItems(parentFolder, item, keyboardItems)
                    else -> loadPhrases(parentFolder, item, keyboardItems)
                }
            }

            // Sorting covers the whole list, including items that were in keyboardItems before
            // this call.
            sortKeyboardItems(keyboardItems)
        }

        // Rebuilds phrasesItems with every phrase from every folder, cleared first. Phrases from
        // the clipboard folder are left out when the clipboard is hidden.
        @SuppressLint("Range")
        fun loadAllPhrases(phrasesItems: ArrayList<Folder>) {
            phrasesItems.clear()

            val phrasesCursor = database.getAllPhrasesCursor()
            phrasesCursor?.moveToFirst()

            // A null cursor skips the loop entirely, and the close below is then a no-op through
            // the safe call.
            while (phrasesCursor != null && !phrasesCursor.isAfterLast) {
                val phrase = Folder()

                phrase.id = phrasesCursor?.getString(
                    phrasesCursor.getColumnIndex("phraseId")
                ).toString()

                phrase.title = phrasesCursor?.getString(
                    phrasesCursor.getColumnIndex("title")
                ).toString()

                phrase.text = phrasesCursor?.getString(
                    phrasesCursor.getColumnIndex("phrase")
                ).toString()

                phrase.color = phrasesCursor?.getString(
                    phrasesCursor.getColumnIndex("color")
                ).toString()

                phrase.createdDate = phrasesCursor?.getString(
                    phrasesCursor.getColumnIndex("timestamp")
                ).toString()

                // folderId is read only for the clipboard filter and is not stored on the phrase.
                val folderId = phrasesCursor
                    .getString(phrasesCursor.getColumnIndex("folderId"))

                // A phrase is kept unless both parts hold. For example, with showing_clipboard
                // false and folderId equal to the clipboard id, the inner test is true, its
                // negation false, and the phrase is dropped.
                if ((preferences?.getBoolean("showing_clipboard", true) == false &&
                            folderId == SpecialFolders.clipboardFolderId(context)).not()) {

                    phrasesItems.add(phrase)
                }

                phrasesCursor.moveToNext()
            }
            phrasesCursor?.close()
        }

        // Reads "sort_keys", defaulting to "createdDateAsc". Any value not matched below leaves
        // the list in load order, and lists of one item are never sorted.
        private fun sortKeyboardItems(
            itemsToAdd: MutableList<Workspace>) {
            val sortKeys = PreferenceManager.getDefaultSharedPreferences(context)
                ?.getString("sort_keys", "createdDateAsc")
            if (sortKeys != null) {
                when (sortKeys) {
                    "createdDateDsc" ->
                        if (itemsToAdd.size > 1)
                            // Newest first: comparing o2's time with o1's reverses the order, so
                            // timestamps 1000 and 2000 come out as 2000, then 1000.
                            itemsToAdd.sortWith { o1, o2 ->
                                val a = KeyboardSettings(context)
                                    .SettingsActions().getTimestampMillis(o2.folder
                                    .createdDate)

                                val b = KeyboardSettings(context)
                                    .SettingsActions().getTimestampMillis(o1.folder
                                    .createdDate)

                                compareValues(a, b)
                            }
                    "alphabeticallyAsc" ->
                        if (itemsToAdd.size > 1)
                            // Root folder titles are upper-cased when loaded, so letter case does
                            // not split this order.
                            itemsToAdd.sortWith { o1, o2 ->
                                compareValues(o1.folder.title, o2.folder.title)
                            }
                    "alphabeticallyDsc" ->
                        if (itemsToAdd.size > 1)
                            // Swapping o1 and o2 gives Z-to-A order, for example "WORK" before
                            // "HOME".
                            itemsToAdd.sortWith { o1, o2 ->
                                compareValues(o2.folder.title, o1.folder.title)
                            }
                    // Manual order is sorted by creation date as well
                    "createdDateAsc", "manually" ->
                        if (itemsToAdd.size > 1)
                            // Oldest first: timestamps 2000 and 1000 come out as 1000, then 2000.
                            // The "manually" key shares this order.
                            itemsToAdd.sortWith { o1, o2 ->
                                val a = KeyboardSettings(context)
                                    .SettingsActions().getTimestampMillis(o1.folder
                                    .createdDate)

                                val b = KeyboardSettings(context)
                                    .SettingsActions().getTimestampMillis(o2.folder
                                    .createdDate)

                                compareValues(a, b)
                            }
                }
            }
        }

        // Adds each photo of parentFolder to keyboardItem.phrases as a Folder entry and appends
        // keyboardItem to keyboardItems once. The subfolders must already be loaded, since an
        // empty media folder is kept only when it has them.
        @SuppressLint("Range")
        fun loadMediaItems(
            parentFolder: SavedItem,
            keyboardItem: Workspace,
            keyboardItems: MutableList<Workspace>
        ) {
            val photosCursor: Cursor? =
                database.getPhotosCursor(parentFolder.folderId)
            photosCursor?.moveToFirst()
            // A media folder with no photos is added only if it already carries subfolders.
            if (photosCursor != null &&
                !photosCursor.isAfterLast
            ) {
                while (!photosCursor.isAfterLast) {
                    val imageItem = Folder()
                    imageItem.id = photosCursor.getString(
                        photosCursor.getColumnIndex("photo_id")
                    ).toString()
                    // A null title or path becomes an empty string instead of the text "null".
                    imageItem.title =
                        photosCursor.getString(
                            photosCursor.getColumnIndex("photo_title")
                        ) ?: ""
                    imageItem.text = photosCursor.getString(
                        photosCursor.getColumnIndex("photo_path")
                    ) ?: ""
                    // The icon and the text hold the same value, the photo's path.
                    imageItem.icon = imageItem.text
                    keyboardItem.phrases.add(imageItem)
                    photosCursor.moveToNext()
                }
                // Added once, after all photos are in. The photos are not sorted, unlike phrases.
                keyboardItems.add(keyboardItem)
            } else {
                if (keyboardItem.subfolders.isNotEmpty()) {
                    keyboardItems.add(keyboardItem)
                }
            }
            // Closed on both paths. The safe call covers a null cursor.
            photosCursor?.close()
        }

        // Fills keyboardItem.phrases from the folder's phrases, sorts them and appends the item to
        // keyboardItems. As with photos, subfolders must be loaded beforehand for an empty folder
        // to be kept.
        @SuppressLint("Range")
        fun loadPhrases(parentFolder: SavedItem,
                        keyboardItem: Workspace,
                        keyboardItems: MutableList<Workspace>) {
            val phrasesCursor =
                database.getPhrasesCursor(parentFolder.folderId)

            phrasesCursor?.moveToFirst()

            if (phrasesCursor != null &&
                !phrasesCursor.isAfterLast
            ) {
                while (!phrasesCursor.isAfterLast) {
                    val phrase = Folder()

                    phrase.id = phrasesCursor.getString(
                        phrasesCursor.getColumnIndex("phraseId")
                    ).toString()

                    phrase.title = phrasesCursor.getString(
                        phrasesCursor.getColumnIndex("title")
                    ).toString()

                    phrase.text = phrasesCursor.getString(
                        phrasesCursor.getColumnIndex("phrase")
                    ).toString()

                    phrase.color = phrasesCursor.getString(
                        phrasesCursor.getColumnIndex("color")
                    ).toString()

                    phrase.createdDate = phrasesCursor.getString(
                        phrasesCursor.getColumnIndex("timestamp")
                    ).toString()

                    keyboardItem.phrases.add(phrase)

                    phrasesCursor.moveToNext()
                }

                // Closed before sorting, since every row has already been copied out.
                phrasesCursor.close()

                // Sorting runs only after every phrase is in the list, so the whole folder is
                // ordered together.
                KeyboardSettings(context)
                    .SettingsActions().sortPhrases(keyboardItem.phrases)

                keyboardItems.add(keyboardItem)

            } else {
                // This follows the same rule as loadMediaItems: an empty folder appears only when
                // subfolders were already attached.
                if (keyboardItem.subfolders.isNotEmpty()) {
                    keyboardItems.add(keyboardItem)
                }
                phrasesCursor?.close()
            }
        }

        // Builds one extra Folder-typed item for phrases stored under folder id "-1" and attaches
        // randomFolders as its subfolders. It adds that item only when it has phrases or random
        // folders. Call it after loadFolders' root pass has filled randomFolders.
        @SuppressLint("Range")
        fun addUncategorizedFolder(
            randomFolders: ArrayList<SavedItem>,
            keyboardItems: MutableList<Workspace>
        ) {
            val uncategorizedFolder = SavedItem()
            // The uncategorized title is upper-cased with Locale.ROOT, not the default locale used
            // for root folder titles.
            uncategorizedFolder.title =
                context.getString(R.string.uncategorized)
                    .uppercase(Locale.ROOT)

            uncategorizedFolder.folderId = "-1"
            uncategorizedFolder.icon = "\ud83d\udd11"

            // Uncategorized phrases are queried with the folderId "-1" set above.
            val phrasesCursor =
                database.getPhrasesCursor(uncategorizedFolder.folderId)

            val item = Workspace()
            item.folder = uncategorizedFolder
            item.type = PhraseItem.Kind.Folder

            // With no uncategorized phrases, the item exists only to carry random folders. If
            // there are none, nothing is added.
            if (phrasesCursor?.count == 0) {
                if (randomFolders.isNotEmpty()) {
                    item.subfolders.addAll(randomFolders)
                    keyboardItems.add(item)
                }
                phrasesCursor?.close()
                return
            }

            phrasesCursor?.moveToFirst()
            // The loop keeps going while isAfterLast is not true.
            while (phrasesCursor?.isAfterLast != true) {
                val phrase = Folder()

                phrase.id = phrasesCursor?.getString(
                    phrasesCursor.getColumnIndex("phraseId")
                ).toString()

                phrase.title = phrasesCursor?.getString(
                    phrasesCursor.getColumnIndex("title")
                ).toString()

                phrase.text = phrasesCursor?.getString(
                    phrasesCursor.getColumnIndex("phrase")
                ).toString()

                phrase.color = phrasesCursor?.getString(
                    phrasesCursor.getColumnIndex("color")
                ).toString()

                phrase.createdDate = phrasesCursor?.getString(
                    phrasesCursor.getColumnIndex("timestamp")
                ).toString()

                item.phrases.add(phrase)

                phrasesCursor?.moveToNext()
            }
            phrasesCursor?.close()

            // The collected random folders are added as subfolders of the uncategorized item, after
            // its own phrases are loaded.
            item.subfolders.addAll(randomFolders)

            // Only the uncategorized phrases are sorted. The attached random folders stay in the
            // order loadFolders found them.
            KeyboardSettings(context)
                .SettingsActions().sortPhrases(item.phrases)

            // When phrases exist the item is always added, even if randomFolders is empty.
            keyboardItems.add(item)
        }
    }
}
