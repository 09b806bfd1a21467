package app.model

import java.io.Serializable

/** A folder: one row of the folders table. */
class SavedItem : Serializable {
    /** folderId */
    var label: String = ""
    /** title */
    var hint: String = ""
    /** icon */
    var tag: String = ""
    /** timestamp */
    var createdDate: String = ""
    /** parentFolderId, as text */
    var comment: String = ""
    /** pastByOrder: paste the folder's phrases in order */
    var enabled: Boolean = false
    var count: Int = 0
    var position: Int = 0
    var lastPastIndex: Int = 0
}
