package app.view

import com.dralanor.lazyboard.R

/** Views of layout keyboard_view, by the names KeyboardSetup.kt and KeyboardInserter.kt use. */
object ViewIds {
    val keyboardItemsList = R.id.iconsRecyclerView
    val placeholderBar = R.id.row4_linear_layout
    val placeholderInput = R.id.placeholderEditText
    val searchResultsList = R.id.searchResultRecyclerView
    val searchView = R.id.searchView
}
