/*
 * Serializable phrase record; timestamp defaults to the creation time as Date.toString() text, and
 * order defaults to 0.
 */
package com.dralanor.lazyboard.Models

import java.io.Serializable
import java.util.Date

class Phrase : Serializable {
    var id: String = ""
    var title: String = ""
    var phrase: String = ""
    var timestamp: String = Date().toString()
    var order: Int = 0
    var color: String = ""
}
