package app.model

import java.io.Serializable

/** One row of the keys list: a folder, a phrase or a photo. */
class PhraseItem : Serializable {
    enum class Kind { Phrase, Folder, MediaFolder, RandomPhrase, SubFolder, PHOTO }

    var kind: Kind = Kind.Phrase
    /** parent folder id */
    var title: String = ""
    /** title */
    var tag: String = ""
    /** text */
    var hint: String = ""
    /** timestamp */
    var language: String = ""
    /** icon */
    var format: String = ""
    /** color */
    var comment: String = ""
    /** id */
    var subtitle: String = ""
    var enabled: Boolean = false
    var count: Int = 0
    var index: Int = 0
    var position: Int = 0
}
