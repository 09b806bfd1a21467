/*
 * Names the R ids of the keys-list rows for the row holders. handle and reorderHandle are two
 * separate ids, and only the constants' values tie them to the layouts.
 */
package app.ui

import com.dralanor.lazyboard.R

/** Views of the keys-list rows (key_list_row, photo_list_row, upgrade_row). */
object ViewIds {
    const val handle = R.id.handle
    const val reorderHandle = R.id.reorderHandle
    const val statusIcon = R.id.statusIcon
    const val firstButton = R.id.firstButton
    const val secondButton = R.id.secondButton
    const val buttonSeparator = R.id.buttonSeparator
    const val keyTitle = R.id.keyTitle
    const val keySubtitle = R.id.keySubtitle
    const val keyIcon = R.id.keyIcon
    const val photoTitle = R.id.photoTitle
    const val photoPath = R.id.photoPath
    const val photoImage = R.id.photoImage
    const val photoSelectedIndicator = R.id.photoSelectedIndicator
    const val upgradeButton = R.id.upgradeButton
}
