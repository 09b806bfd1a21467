/*
 * Hides each of five toolbar controls when its hide_ preference is on and shows it otherwise,
 * reading each preference through KeyboardSettings.
 */
package app.keyboard.ui

import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView

import app.backup.KeyboardSettings

import ids.ViewIds

import com.dralanor.lazyboard.Keyboard.MyInputMethodService

/**
 * Shows or hides toolbar icons depending on user preferences.
 */
fun MyInputMethodService.updateToolbarVisibility() {

    setIconVisibility("hide_undo", keyboardView()?.findViewById<AppCompatImageView>(ViewIds.undoIcon))

    setIconVisibility("hide_redo", keyboardView()?.findViewById<AppCompatImageView>(ViewIds.redoIcon))

    setIconVisibility("hide_lazyboard", keyboardView()?.findViewById<AppCompatImageView>(ViewIds.logoIcon))

    setIconVisibility("hide_abc", keyboardView()?.findViewById<AppCompatButton>(ViewIds.abcButton))

    setIconVisibility("hide_keyboard", keyboardView()?.findViewById<AppCompatImageView>(ViewIds.hideKeyboardIcon))


}

/**
 * The parameter takes any View, so the ABC button follows the same path as the image icons. A null
 * view is skipped, but its preference is still read.
 */
private fun MyInputMethodService.setIconVisibility(pref: String, imageView: View?) {
    val hide = KeyboardSettings(this)
        .SettingsActions().isPreferenceEnabled(pref)
    // GONE, unlike INVISIBLE, also frees the hidden control's space in the toolbar.
    imageView?.visibility = if (hide) View.GONE else View.VISIBLE
}
