/*
 * Splices a string in at an index, which must lie in 0..length.
 */
package app.intro

fun String.insertAt(index: Int, string: String): String {
    return this.substring(0, index) + string + this.substring(index, this.length)
}
