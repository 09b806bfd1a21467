/*
 * Extension functions on KeysListFragment open keys and folders in their editor activities, show
 * the create menu, and show the import-error and premium dialogs. Tapping an existing key goes
 * through openKey, which sends it to openFolder or openPhrase. Each of those copies the row into a
 * model object and passes it as an Intent extra. The create menu routes through
 * onAddingMenuItemClick, which logs an analytics event and starts the matching activity without
 * any saved item. Every function relies on the fragment's activity or context.
 */
package app.dialog

import android.content.DialogInterface
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import app.backup.KeyboardSettings
import app.model.Folder
import app.model.PhraseItem
import app.model.SavedItem
import com.dralanor.lazyboard.Activities.DateAndTimeActivity
import com.dralanor.lazyboard.Activities.PhraseActivity
import com.dralanor.lazyboard.Activities.PremiumActivity
import com.dralanor.lazyboard.Activities.folder_activity.FolderActivity
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R

/**
 * Starts PremiumActivity with no extras; the positive button in showGoPremiumAlert also lands
 * here.
 */
internal fun KeysListFragment.openPremium() {
        startActivity(
            Intent(
                activity,
                PremiumActivity::class.java
            )
        )
    }

    internal fun KeysListFragment.openKey(
        key: PhraseItem
    ) {
        // Folder, MediaFolder and RandomPhrase kinds all open FolderActivity, and every other kind
        // goes to openPhrase, which picks its activity from the key's color.
        if (key.kind == PhraseItem.Kind.Folder || key.kind == PhraseItem.Kind.MediaFolder || key.kind == PhraseItem.Kind.RandomPhrase) openFolder(key)
        else openPhrase(key);
    }

    internal fun KeysListFragment.openFolder(
        key: PhraseItem
    ) {
        val intent = Intent(
            activity,
            FolderActivity::class.java
        )

        // The row's fields are copied into a SavedItem, and the two flags below read its icon.
        val folder = SavedItem().also {
            it.folderId = key.id
            it.title = key.title
            it.createdDate = key.createdDate
            it.icon = key.icon
            it.pasteInOrder = key.pasteInOrder
        }
        // The SavedItem travels as a single extra under "folder", so the intent carries the
        // existing folder's id, title, date, icon and paste order together.
        intent.putExtra("folder", folder)
        // The random and media flags come from comparing the copied icon with fixed marker strings.
        intent.putExtra("isRandom", folder.icon == "\ud83c\udfb2")
        intent.putExtra("isMediaFolder", folder.icon == "\ud83c\udf04")
        // This carries the same foldersCount value that the create-folder menu entries send.
        intent.putExtra("foldersCount", this.foldersCount)
        // An empty parentFolderId means no parent, so the extra is left out. toInt() throws
        // NumberFormatException if a non-empty parentFolderId is not an integer.
        if (key.parentFolderId.isNotEmpty()) {
            // For example, a parentFolderId of "12" is sent as the Int 12 under "parentFolderId".
            intent.putExtra("parentFolderId", key.parentFolderId.toInt())
        }
        startActivity(intent)
    }

    internal fun KeysListFragment.openPhrase(
        key: PhraseItem
    ) {
        // Keys whose color is "-200" open DateAndTimeActivity. That copy leaves out createdDate,
        // which only the PhraseActivity branch sets.
        val intent = if (key.color == "-200") {
            val intent = Intent(
                activity,
                DateAndTimeActivity::class.java
            )

            // Both branches send a Folder under the same extra key, "phrase", whichever activity
            // receives it.
            val phrase = Folder().also {
                it.id = key.id
                it.title = key.title
                it.text = key.text
                it.color = key.color
            }
            intent.putExtra("phrase", phrase)
            intent
        } else {
            val intent = Intent(
                activity,
                PhraseActivity::class.java
            )

            val phrase = Folder().also {
                it.id = key.id
                it.title = key.title
                it.text = key.text
                it.createdDate = key.createdDate
                it.color = key.color
            }
            intent.putExtra("phrase", phrase)
            intent
        }
        // The if expression yields the intent from whichever branch ran, so a single startActivity
        // covers both.
        startActivity(intent)
    }

    internal fun KeysListFragment.showAddingPopup(view: View) {
        // The menu is anchored to the tapped view, and requireContext throws IllegalStateException
        // if the fragment is detached.
        PopupMenu(requireContext(), view).also { popup ->
            popup.menuInflater.inflate(R.menu.create_key_menu, popup.menu)
            // Each click is forwarded to onAddingMenuItemClick, whose true result tells PopupMenu
            // that the click was consumed.
            popup.setOnMenuItemClickListener { menuItem ->
                onAddingMenuItemClick(menuItem)
            }
            popup.show()
        }
    }
private fun KeysListFragment.onAddingMenuItemClick(item: MenuItem): Boolean {
        // Each branch logs an analytics event before starting its activity. Phrase entries send
        // MyApplication.phrasesCount and folder entries send foldersCount, both as strings.
        when (item.itemId) {
            R.id.createKey -> {
                KeyboardSettings(requireContext())
                    .SettingsActions()
                    .logEvent(
                        firebaseAnalytics,
                        "add_phrase_clicked",
                        hashMapOf("current_phrases_count" to "${MyApplication.phrasesCount}")
                    )
                val intent =
                    Intent(
                        activity,
                        PhraseActivity::class.java
                    )
                // No extra is put here, so PhraseActivity gets no "phrase" extra, unlike the
                // openPhrase path for an existing key.
                startActivity(intent)
            }

            R.id.createDateAndTimeKey -> {
                KeyboardSettings(requireContext())
                    .SettingsActions()
                    .logEvent(
                        firebaseAnalytics,
                        "add_date_and_time_clicked",
                        hashMapOf("current_phrases_count" to "${MyApplication.phrasesCount}")
                    )
                val intent = Intent(
                    activity,
                    DateAndTimeActivity::class.java
                )
                // Like createKey, this opens DateAndTimeActivity without a "phrase" extra.
                startActivity(intent)
            }

            R.id.createFolder -> {
                KeyboardSettings(requireContext())
                    .SettingsActions()
                    .logEvent(
                        firebaseAnalytics,
                        "add_folder_clicked",
                        hashMapOf("folders_count" to "${foldersCount}")
                    )
                val intent = Intent(
                    activity,
                    FolderActivity::class.java
                )

                // Only foldersCount is sent, with no "folder" extra and neither isRandom nor
                // isMediaFolder.
                intent.putExtra("foldersCount", foldersCount)
                startActivity(intent)
            }

            R.id.createMediaFolder -> {
                // Media folders are capped. With 4 existing the check passes and the folder screen
                // opens. With 5 or more, only a toast is shown and no event is logged.
                if (countMediaFolders() < 5) {
                    KeyboardSettings(requireContext())
                        .SettingsActions()
                        .logEvent(
                            firebaseAnalytics,
                            "add_media_folder_clicked",
                            hashMapOf("folders_count" to "${foldersCount}")
                        )
                    val intent = Intent(
                        activity,
                        FolderActivity::class.java
                    )

                    intent.putExtra("foldersCount", foldersCount)
                    // The create entries pass the folder type as a boolean. openFolder derives the
                    // same flags from the saved icon instead.
                    intent.putExtra("isMediaFolder", true)
                    startActivity(intent)
                } else {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.cannot_exceed_5_media_folders),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }

            R.id.createRandomKey -> {
                KeyboardSettings(requireContext())
                    .SettingsActions()
                    .logEvent(
                        firebaseAnalytics,
                        "add_random_key_clicked",
                        hashMapOf("folders_count" to "${foldersCount}")
                    )
                val intent = Intent(
                    activity,
                    FolderActivity::class.java
                )

                intent.putExtra("foldersCount", foldersCount)
                // Apart from the event name, isRandom is the only difference from the plain
                // createFolder branch.
                intent.putExtra("isRandom", true)
                startActivity(intent)

            }
        }

        // Returns true for every item id, including ids that no branch matches.
        return true
    }

    internal fun KeysListFragment.showImportError() {
        // A single OK button with a null listener, so tapping it just closes the dialog.
        AlertDialog.Builder(requireContext())
            .apply {
                setTitle(getString(R.string.cant_import))
                setMessage(getString(R.string.its_not_lazyboard_phrases_file))
                setPositiveButton(getString(R.string.ok), null)
            }
            .show()
    }

    internal fun KeysListFragment.showGoPremiumAlert(message: String) {
        // The dialog uses the platform alert icon and the caller's message, and the click handler
        // calls requireContext again after the dialog is shown.
        AlertDialog.Builder(requireContext())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(message)
            .setPositiveButton(
                getString(R.string.get_premium),
                fun(dialog: DialogInterface, _: Int) {
                    // Logs the event with an empty parameter map, then opens PremiumActivity
                    // through openPremium.
                    KeyboardSettings(requireContext())
                        .SettingsActions()
                        .logEvent(
                            firebaseAnalytics,
                            "get_premium_from_alert",
                            HashMap()
                        )
                    openPremium()
                }
            )
            .setNegativeButton(
                getString(R.string.no),
                fun(dialog: DialogInterface, _: Int) {
                    // The negative button only dismisses the dialog, and nothing is logged for it.
                    dialog.dismiss()
                }
            )
            .show()
    }
