/*
 * Builds the labels of each key page as lists of rows. The alphabetic page has a digit row, the
 * language's three letter rows and a bottom row; shift is placed before the last letter row and
 * delete after it. The bottom row holds the page switch, comma, space, period and return. The
 * number and symbol pages use fixed rows, and only their comma depends on the language, which is
 * the Arabic one for Arabic.
 */
package app.keyboard.ui

/**
 * The key rows of each page, at most five, top to bottom. The labels "⇧", "⌫", "⏎", "?123",
 * "ABC", "=\<" and "space" are the keys KeyboardLayout.kt treats specially.
 */
object KeyRowProvider {
    private fun letters(language: Language): List<String> = when (language) {
        Language.english -> listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        Language.spanish -> listOf("qwertyuiop", "asdfghjklñ", "zxcvbnm")
        Language.french -> listOf("azertyuiop", "qsdfghjklm", "wxcvbn")
        Language.german -> listOf("qwertzuiopü", "asdfghjklöä", "yxcvbnm")
        Language.russian -> listOf("йцукенгшщзх", "фывапролджэ", "ячсмитьбю")
        Language.arabic -> listOf("ضصثقفغعهخحج", "شسيبلاتنمكط", "ئءؤرىةوزظد")
        Language.thai -> listOf("ๆไำพะัีรนยบ", "ฟหกดเ้่าสวง", "ผปแอิืทมใฝ")
    }

    /**
     * Splits on single spaces, so a label such as "=\<" stays whole, while a double space would
     * give an empty key.
     */
    private fun row(keys: String) = ArrayList(keys.split(" "))

    private fun bottomRow(language: Language, switchKey: String) =
        row("$switchKey ${if (language == Language.arabic) "،" else ","} space . ⏎")

    fun alphabeticRows(language: Language, shiftState: ShiftState): ArrayList<ArrayList<String>> {
        val rows = arrayListOf(row("1 2 3 4 5 6 7 8 9 0"))
        for (line in letters(language)) {
            // Shift and caps both upper-case the whole line; only noneShift keeps lower case.
            val keys = if (shiftState == ShiftState.noneShift) line else line.uppercase()
            rows.add(ArrayList(keys.map { it.toString() }))
        }
        // Index 3 is the last letter row, because index 0 is the digits. For English it becomes ⇧
        // z x c v b n m ⌫, which is nine keys.
        rows[3].add(0, "⇧")
        rows[3].add("⌫")
        rows.add(bottomRow(language, "?123"))
        return rows
    }

    fun rowsForLayout(language: Language, mode: KeyboardMode): ArrayList<ArrayList<String>> = when (mode) {
        KeyboardMode.alphabetic -> alphabeticRows(language, ShiftState.noneShift)
        KeyboardMode.numbers -> arrayListOf(
            row("1 2 3 4 5 6 7 8 9 0"),
            row("@ # $ _ & - + ( ) /"),
            row("=\\< * \" ' : ; ! ? ⌫"),
            bottomRow(language, "ABC"))
        KeyboardMode.symbolKeys -> arrayListOf(
            row("~ ` | • √ π ÷ × ¶ ∆"),
            row("£ € ¥ ^ ° = { } \\ %"),
            row("?123 © ® ™ [ ] < > ⌫"),
            bottomRow(language, "ABC"))
    }
}
