package app.model

import java.io.Serializable

/** A folder: one row of the folders table. */
class SavedItem : Serializable {
    var folderId: String = ""
    var title: String = ""
    var icon: String = ""
    /** timestamp */
    var createdDate: String = ""
    /** as text */
    var parentFolderId: String = ""
    /** pastByOrder: paste the folder's phrases in order */
    var pasteInOrder: Boolean = false
    var count: Int = 0
    var phraseCount: Int = 0
    var lastPastIndex: Int = 0
}
