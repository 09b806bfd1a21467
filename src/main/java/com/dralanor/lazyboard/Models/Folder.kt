/*
 * Serializable folder record whose timestamp defaults to the creation time as Date.toString()
 * text.
 */
package com.dralanor.lazyboard.Models

import java.io.Serializable
import java.util.Date

class Folder : Serializable {
    var id: String = ""
    var title: String = ""
    var icon: String = ""
    var timestamp: String = Date().toString()
    var phrasesCount: Int = 0
}
