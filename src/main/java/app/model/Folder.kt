package app.model

import java.io.Serializable

/** A phrase (one row of the phrases table) or a photo (one row of the photos table). */
class Folder : Serializable {
    /** phraseId (or photo_id) */
    var id: String = ""
    var title: String = ""
    /** phrase text, or a photo's path */
    var text: String = ""
    /** timestamp */
    var createdDate: String = ""
    /** "-200" marks a date phrase */
    var color: String = ""
    /** a photo's path */
    var icon: String? = null
}
