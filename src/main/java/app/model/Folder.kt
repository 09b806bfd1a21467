package app.model

import java.io.Serializable

/** A phrase (one row of the phrases table) or a photo (one row of the photos table). */
class Folder : Serializable {
    /** phraseId (or photo_id) */
    var name: String = ""
    /** title */
    var description: String = ""
    /** phrase text, or a photo's path */
    var path: String = ""
    /** timestamp */
    var createdDate: String = ""
    /** color; "-200" marks a date phrase */
    var comment: String = ""
    /** a photo's path */
    var icon: String? = null
}
