package com.dralanor.lazyboard.Activities

/** A tap on an icon of FolderIconsAdapter. */
interface OnIconSelect {
    fun onSelect(icon: String, index: Int)
}
