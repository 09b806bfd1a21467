/*
 * Callback that receives a selected KeyboardItem along with an integer position.
 */
package com.dralanor.lazyboard.Keyboard

import com.dralanor.lazyboard.Models.KeyboardItem

interface OnPhraseSelect {
    fun onSelect(keyboardItem: KeyboardItem, position: Int)
}
