package com.dralanor.lazyboard.Keyboard

import android.inputmethodservice.InputMethodService

class MyInputMethodService : InputMethodService() {
    /** which key sound KeyboardSettings plays */
    enum class KeyType { RETURN_KEY, SPACE_KEY, DELETE_KEY, STANDARD_KEY }
}
