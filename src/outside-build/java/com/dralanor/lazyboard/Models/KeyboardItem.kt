package com.dralanor.lazyboard.Models

import java.io.Serializable
import java.util.ArrayList

/**
 * Serializable, so its Phrase list and Folder must stay Serializable too.
 */
class KeyboardItem : Serializable {
    var type = Key.KeyType.Phrase
    var phrases = ArrayList<Phrase>()
    var folder = Folder()
}
