package app.views

import com.dralanor.lazyboard.R

/** Views of the folder screen that FolderActivityKt looks up. */
object ViewIds {
    val folderName = R.id.folderNameEditText
    val folderIcon = R.id.folderIconTextView
    val toolbar = R.id.toolbar
}
