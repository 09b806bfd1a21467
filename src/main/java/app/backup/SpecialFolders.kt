package app.backup

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The ids of the two reserved folders, stored in the default preferences when the keys list
 * creates them: the trash (hidden from the keyboard and the keys list; older callers name it
 * trashFolderName, rootFolderId, hiddenFolderId, specialTitle, FolderIds.getTrashFolderId) and the
 * clipboard (clipboardFolderName, FolderIds.getMainFolderId). "" until created.
 */
object SpecialFolders {
    @JvmStatic
    fun trashFolderId(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString("TRASH_FOLDER_ID", "") ?: ""

    @JvmStatic
    fun clipboardFolderId(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString("CLIPBOARD_FOLDER_ID", "") ?: ""

    @JvmStatic
    fun setTrashFolderId(context: Context, id: String) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TRASH_FOLDER_ID", id).apply()

    @JvmStatic
    fun setClipboardFolderId(context: Context, id: String) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CLIPBOARD_FOLDER_ID", id).apply()
}
