package app.keyboard.ui

/** The alphanumeric keyboard languages (preference alphanumeric_keyboard_language). */
enum class Language { english, spanish, french, arabic, russian, thai, german }
