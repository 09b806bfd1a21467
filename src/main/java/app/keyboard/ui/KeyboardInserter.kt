/*
 * Extension functions on the input method service that put content into the focused editor. Text
 * goes through insertItem, which either formats a date or calls insertTemplate. insertTemplate
 * expands date and clipboard tokens and collects {{...}} placeholders into the service's shared
 * placeholder list, then either switches to placeholder input mode or commits through
 * insertPhrase. insertPhrase commits text, records it, may send the editor action and may move the
 * cursor. Images go through saveBitmap, which writes a JPEG to the cache, and then through
 * commitImage.
 */
package app.keyboard.ui

import android.content.ClipDescription
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat
import android.view.View
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.FileProvider
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.recyclerview.widget.RecyclerView
import app.backup.KeyboardSettings
import app.model.Workspace
import app.view.ViewIds
import com.dralanor.lazyboard.Keyboard.MyInputMethodService
import com.dralanor.lazyboard.R
import java.io.File
import java.io.FileOutputStream
import java.util.Date

fun MyInputMethodService.commitImage(contentUri: Uri) {
    // The declared type image/jpeg matches what saveBitmap writes.
    val inputContentInfo = InputContentInfoCompat(
        contentUri,
        ClipDescription("", arrayOf("image/jpeg")), null
    )
    // The read grant flag is only passed from API 25 on; older versions get 0.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION
    } else 0

    InputConnectionCompat.commitContent(
        currentInputConnection, currentInputEditorInfo, inputContentInfo, flags, null
    )
}

fun MyInputMethodService.saveBitmap(bitmap: Bitmap): Uri? {
    var contentUri: Uri? = null
    // getUriForFile throws unless a FileProvider is declared with this authority, and the catch
    // below turns that into a toast and a null result.
    val authority = packageName + ".provider"

    try {
        // The file name is fixed, so each call overwrites the previous image.
        val cachePath = File(cacheDir, "image.jpeg")
        val fileOutputStream = FileOutputStream(cachePath)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
        fileOutputStream.flush()
        fileOutputStream.close()
        contentUri = FileProvider.getUriForFile(this, authority, cachePath)
    } catch (e: Exception) {
        Toast.makeText(this, "Error while creating bitmap uri", Toast.LENGTH_SHORT).show()
    }

    return contentUri
}

fun MyInputMethodService.insertItem(keyboardItem: Workspace) {
    // first() throws NoSuchElementException when phrases is empty.
    val firstFolder = keyboardItem.phrases.first()
    // Items marked "-200" hold a date format pattern
    if (firstFolder.color == "-200") {
        val date = Date()
        insertPhrase(DateFormat.format(firstFolder.text, date).toString())
    } else {
        insertTemplate(firstFolder.text)
    }
}

fun MyInputMethodService.insertPhrase(phrase: String, isLongPress: Boolean = false) {
    var result = phrase
    var startCursorPosition: Int? = null
    if (phrase.contains("%CURSOR%")) {
        // The target is the index of the first marker plus the length of the text already before
        // the cursor, e.g. 3 characters before and "Dear %CURSOR%," gives 5 + 3 = 8.
        startCursorPosition = phrase.indexOf(
            "%CURSOR%") + (currentInputConnection.getTextBeforeCursor(
            Integer.MAX_VALUE, 0)?.length ?: 0)
        result = phrase.replace("%CURSOR%", "")
    }

    val spaceAfterInsertingPhrase =
        getPreferences()?.getBoolean("add_space_after_inserting_phrase", true) ?: true
    if (spaceAfterInsertingPhrase) {
        // The trailing space is on unless the preference is set to false.
        result += " "
    }

    val ic = currentInputConnection
    if (isLongPress) {
        // A long press commits the raw phrase, so the marker stays in the text and no space is
        // added.
        ic?.commitText(phrase, 1)
    } else {
        ic?.commitText(result, 1)
    }

    if (!isLongPress) {
        // insertedPhrasesTop is left pointing at the newest entry.
        insertedPhrases.add(result)
        insertedPhrasesTop = insertedPhrases.size - 1
    }

    val autoSend = getPreferences()?.getBoolean(
        "auto_send", true
    )
    // No action is sent when getPreferences returns null, because autoSend is then null.
    if (autoSend == true) {
        sendDefaultEditorAction(true)
    }

    if (startCursorPosition != null) {
        // The selection is set after the commit so that the position counts the newly inserted
        // text.
        ic?.setSelection(startCursorPosition, startCursorPosition)
    }
}

fun MyInputMethodService.insertTemplate(phrase: String) {
    // Placeholder state is shared on the service, so it is reset before each template is parsed.
    placeholderNames().clear()
    setFieldIndex(0)
    var newPhrase = phrase.expandDates()
    if (newPhrase.contains("%CLIPBOARD%")) {
        // Only the first clip item is used; with no clip the token becomes empty.
        val clipboardText = KeyboardSettings(this).clipboard?.primaryClip?.getItemAt(
            0)?.text?.toString() ?: ""
        newPhrase = newPhrase.replace("%CLIPBOARD%", clipboardText)
    }

    collectPlaceholders(newPhrase)

    if (placeholderNames().isNotEmpty()) {
        setFormText(newPhrase)
        setInputMode(MyInputMethodService.InputMode.PLACEHOLDER)
        val editText = keyboardView()?.findViewById<AppCompatEditText>(ViewIds.placeholderInput)
        editText?.visibility = View.VISIBLE
        editText?.requestFocus()
        // The hint shows the whole stored match, braces included, e.g. "{{name}}".
        editText?.hint = getString(R.string.provide_value_for) + " " + placeholderNames()[fieldIndex()]
        val buttonBar = keyboardView()?.findViewById<LinearLayoutCompat>(ViewIds.placeholderBar)
        // The next button is taken to be the second-to-last child of the bar.
        val nextBtn = buttonBar?.getChildAt(buttonBar.childCount - 2) as? AppCompatButton
        // With a single placeholder, the first field is already the last, so the button reads
        // Done.
        if (fieldIndex() == placeholderNames().size - 1) {
            nextBtn?.text = getString(R.string.done)
        } else {
            nextBtn?.text = getString(R.string.next)
        }
        keyboardView()?.findViewById<SearchView>(
            ViewIds.searchView)?.visibility = View.GONE
        keyboardView()?.findViewById<RecyclerView>(ViewIds.searchResultsList)?.visibility = View.GONE
        showKeyLayout(this)
    } else {
        insertPhrase(newPhrase)
    }
}

private fun MyInputMethodService.collectPlaceholders(phrase: String) {
    // The non-greedy group makes "{{a}} and {{b}}" give two matches rather than one.
    val placeholdersRegex = "\\{\\{(.*?)\\}\\}"
    val result = Regex(placeholdersRegex).findAll(phrase, 0)
    result.forEach {
        // Repeated placeholders are each added, so the same name can be asked for twice.
        placeholderNames().add(it.value)
    }
}

private fun String.expandDates(): String {
    // The token needs a space after the colon; "{DATE:yyyy}" is not matched.
    val result = Regex("\\{DATE: (.*?)\\}").findAll(this, 0)
    val dateFormatsList: MutableList<String> = ArrayList()
    result.forEach {
        dateFormatsList.add(it.value)
    }
    var formattedText = this

    for (dateFormat in dateFormatsList) {
        // "{DATE: dd.MM}" splits into "{" and "dd.MM}", and the last piece is kept.
        val dateFormatSymbols = dateFormat.split("DATE: ")
        var pattern = dateFormatSymbols.last()
        // strip the closing brace
        pattern = pattern.dropLast(1)
        // Curly quotes become ASCII quotes so DateFormat treats "at" as literal text.
        pattern = pattern.replace("‘at’", "'at'")
        val date = Date()
        // replace swaps every copy of the token, so a repeated token is already gone by its second
        // pass.
        formattedText = formattedText.replace(dateFormat, DateFormat.format(pattern, date).toString())
    }
    return formattedText
}
