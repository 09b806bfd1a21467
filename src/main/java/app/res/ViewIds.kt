package app.res

import com.dralanor.lazyboard.R

/** Views of the keys list page (app_bar_keys_list). */
object ViewIds {
    const val fab = R.id.fab
    const val trashFAB = R.id.trashFAB
    const val progressBar = R.id.progressBar
}
