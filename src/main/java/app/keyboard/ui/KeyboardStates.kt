package app.keyboard.ui

/** lb shows the phrases panel, abc the key panel. */
enum class KeyboardLayout { lb, abc }

/** The page of keys in the key panel. */
enum class KeyboardMode { alphabetic, numbers, symbolKeys }

enum class ShiftState { noneShift, shift, caps }
