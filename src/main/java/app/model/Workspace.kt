package app.model

/** One keyboard tab: a folder with its phrases (or photos) and its subfolders. */
class Workspace {
    var type: PhraseItem.Kind = PhraseItem.Kind.Folder
    var settings: SavedItem = SavedItem()
    /** the phrases or photos */
    var folders: ArrayList<Folder> = ArrayList()
    /** the subfolders and random folders */
    var phrases: ArrayList<SavedItem> = ArrayList()
}
