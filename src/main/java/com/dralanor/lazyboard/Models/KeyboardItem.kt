/*
 * Serializable entry pairing a kind, which defaults to Phrase, with a phrase list and a folder.
 */
package com.dralanor.lazyboard.Models

import app.model.PhraseItem
import java.io.Serializable
import java.util.ArrayList

class KeyboardItem : Serializable {
    var type = PhraseItem.Kind.Phrase
    var phrases = ArrayList<Phrase>()
    var folder = Folder()
}
