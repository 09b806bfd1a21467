package app.util

import com.dralanor.lazyboard.R

/** Views of layouts icon_row, page_row and photo_row, by the names app/keylist/KeyboardAdapter.kt uses. */
object ViewIds {
    val keyLabel = R.id.iconTextView
    val title = R.id.pageTextView
    val glimpse = R.id.glimpse
    val itemLayout = R.id.itemLayout
    val photo = R.id.photo
    val photoTitle = R.id.photoTitle
}
