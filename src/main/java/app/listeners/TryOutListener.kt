package app.listeners

/** Told by the settings page's try-out field when the keyboard goes away. */
interface TryOutListener {
    fun onKeyboardHidden()
}
