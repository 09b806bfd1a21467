/*
 * Holds a title, format and selected flag; init copies the constructor arguments into these
 * mutable properties.
 */
package com.dralanor.lazyboard.Models

class DateTimeKey(title: String, format: String, isSelected: Boolean) {
    var title: String = ""
    var format: String = ""
    var isSelected: Boolean = false

    //region constructor
    init {
        this.title = title
        this.format = format
        this.isSelected = isSelected
    }
    //endregion

}
