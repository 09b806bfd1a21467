package app.model

/** One keyboard tab: a folder with its phrases (or photos) and its subfolders. */
class Workspace {
    var type: PhraseItem.Kind = PhraseItem.Kind.Folder
    var folder: SavedItem = SavedItem()
    /** the phrases or photos */
    var phrases: ArrayList<Folder> = ArrayList()
    /** the subfolders and random folders */
    var subfolders: ArrayList<SavedItem> = ArrayList()
}
