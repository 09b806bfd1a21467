package app.model

import java.io.Serializable

/** One row of the keys list: a folder, a phrase or a photo. */
class PhraseItem : Serializable {
    enum class Kind { Phrase, Folder, MediaFolder, RandomPhrase, SubFolder, PHOTO }

    var kind: Kind = Kind.Phrase
    var parentFolderId: String = ""
    var title: String = ""
    /** a phrase's text, or a photo's path */
    var text: String = ""
    /** timestamp */
    var createdDate: String = ""
    var icon: String = ""
    var color: String = ""
    var id: String = ""
    /** pastByOrder */
    var pasteInOrder: Boolean = false
    var photoCount: Int = 0
    var subfolderCount: Int = 0
    var phraseCount: Int = 0
}
