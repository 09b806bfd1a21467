/*
 * Gathers keyboard and app helpers that read the default shared preferences and a local database
 * to size, tint, sort and give feedback for the keyboard UI. The outer class holds the context,
 * the preferences, a DatabaseHelper and the clipboard service. An inner SettingsActions class
 * reaches these through its outer instance, so it has to be created from a KeyboardSettings
 * object. Sorting helpers read the shared "sort_keys" preference and order folders, keys or
 * phrases either by the time parsed from their createdDate string or by title. Feedback helpers
 * check boolean preferences before playing haptics or key sounds, and loadFolder fills a Workspace
 * from database cursors.
 */
package app.backup

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.view.Display
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager

import com.dralanor.lazyboard.Keyboard.MyInputMethodService.KeyType
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.models.Period

import app.model.Folder
import app.model.PhraseItem
import app.model.SavedItem
import app.model.Workspace
import app.keyboard.ui.Language

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Owns the context-bound services that SettingsActions uses; each KeyboardSettings opens its own
 * DatabaseHelper.
 */
class KeyboardSettings(val context: Context) {
    /**
     * Nullable, so every read through it falls back with ?: to a default when it is null.
     */
    private val preferences: SharedPreferences? =
        PreferenceManager.getDefaultSharedPreferences(context)
    private val database = DatabaseHelper(context, null)
    val clipboard: ClipboardManager =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Being inner, it shares the outer context, preferences and database, and nothing here is
     * cached: each call reads preferences again.
     */
    inner class SettingsActions {

        fun tintButton(button: AppCompatButton) {
            button.background?.colorFilter = buildColorFilter()
            button.setTextColor(
                ContextCompat.getColor(
                    context, getTextColor()
                )
            )
        }

        /**
         * A missing value or any string not listed here falls back to English.
         */
        fun getKeyboardLanguage(): Language {
            return when (PreferenceManager.getDefaultSharedPreferences(context)
                .getString("alphanumeric_keyboard_language", "english")) {
                "english" -> Language.english
                "spanish" -> Language.spanish
                "french" -> Language.french
                "arabic" -> Language.arabic
                "russian" -> Language.russian
                "thai" -> Language.thai
                "german" -> Language.german
                else -> Language.english
            }
        }

        /**
         * Returns (menu height, custom keyboard height, quick text keys height) in pixels, scaled
         * by the "keyboard_height" factor. Portrait example with a 2000 px screen and the default
         * 0.85: menu = 0.23 × 2000 × 0.85 = 391, custom = 0.23 × 391 ≈ 89.9, quick = 0.18 × 391 ≈
         * 70.4.
         */
        fun getKeyboardHeights(): Triple<Float, Float, Float> {
            val screenHeight = getScreenHeight().toFloat()

            var keyboardHeight =
                preferences?.getString("keyboard_height", "0.85")
                    ?.toFloat() ?: 0f

            var menuHeight = (0.23f * screenHeight) * keyboardHeight

            var customKeyBoardHeight = (0.23f * menuHeight)
            var quickTextKeysHeight = (0.18f * menuHeight)

            // This exact float match only changes the custom row for a factor of 1.15, giving 0.21
            // × menu instead of 0.23 × menu.
            if (keyboardHeight == 1.15f) {
                customKeyBoardHeight = (0.21f * menuHeight)
            }

            // In landscape all three values are replaced. With a 1080 px height and 0.85: quick =
            // 108, menu = 0.4 × 1080 × 0.85 = 367.2, and custom also becomes 108.
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                quickTextKeysHeight = (0.1f * screenHeight)
                menuHeight = (0.4f * screenHeight) * keyboardHeight
                customKeyBoardHeight = quickTextKeysHeight
            }

            return Triple(menuHeight, customKeyBoardHeight, quickTextKeysHeight)
        }

        /**
         * Sorts the list in place. "manually" is treated the same as ascending creation date, and
         * any other unknown value leaves the order as it is. Dates that cannot be parsed count as
         * 0, so those items come first when ascending.
         */
        private fun sortFolders(folders: ArrayList<SavedItem>) {
            when (PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sort_keys", "createdDateAsc")) {
                "manually", "createdDateAsc" -> {
                    if (folders.size > 1) {
                        folders.sortBy {
                            getTimestampMillis(it.createdDate)
                        }
                    }
                }
                "createdDateDsc" -> {
                    if (folders.size > 1) {
                        folders.sortByDescending {
                            getTimestampMillis(it.createdDate)
                        }
                    }
                }
                "alphabeticallyAsc" -> {
                    if (folders.size > 1) {
                        folders.sortWith(AlphabeticalFolderAsc())
                    }
                }
                "alphabeticallyDsc" -> {
                    if (folders.size > 1) {
                        folders.sortWith(AlphabeticalFolderDsc())
                    }
                }
            }
        }

        /**
         * String.compareTo compares UTF-16 code units, so it is case-sensitive: "Zebra" sorts
         * before "apple".
         */
        inner class AlphabeticalFolderAsc : Comparator<SavedItem> {
            override fun compare(a: SavedItem, b: SavedItem): Int = a.title.compareTo(b.title)
        }

        inner class AlphabeticalFolderDsc : Comparator<SavedItem> {
            override fun compare(a: SavedItem, b: SavedItem): Int = b.title.compareTo(a.title)
        }

        /**
         * Same rules as sortFolders, applied in place to phrase keys. Lists of zero or one item
         * are never touched.
         */
        fun sortKeys(keys: MutableList<PhraseItem>) {
            when (PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sort_keys", "createdDateAsc")) {
                "manually", "createdDateAsc" -> {
                    if (keys.size > 1) {
                        keys.sortBy {
                            // Keys are ordered by the time parsed from their createdDate field.
                            getTimestampMillis(it.createdDate)
                        }
                    }
                }
                "createdDateDsc" -> {
                    if (keys.size > 1) {
                        keys.sortByDescending {
                            getTimestampMillis(it.createdDate)
                        }
                    }
                }
                "alphabeticallyAsc" -> {
                    if (keys.size > 1) {
                        keys.sortWith(AlphabeticalKeyAsc())
                    }
                }
                "alphabeticallyDsc" -> {
                    if (keys.size > 1) {
                        keys.sortWith(AlphabeticalKeyDsc())
                    }
                }
            }
        }

        inner class AlphabeticalKeyAsc : Comparator<PhraseItem> {
            override fun compare(a: PhraseItem, b: PhraseItem): Int = a.title.compareTo(b.title)
        }

        inner class AlphabeticalKeyDsc : Comparator<PhraseItem> {
            override fun compare(a: PhraseItem, b: PhraseItem): Int = b.title.compareTo(a.title)
        }

        /**
         * Same ordering rules again, this time for Folder items, sorted in place.
         */
        fun sortPhrases(phrases: ArrayList<Folder>) {
            when (PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sort_keys", "createdDateAsc")) {
                "manually", "createdDateAsc" -> {
                    if (phrases.size > 1) {
                        phrases.sortBy {
                            getTimestampMillis(it.createdDate)
                        }
                    }
                }
                "createdDateDsc" -> {
                    if (phrases.size > 1) {
                        phrases.sortByDescending {
                            getTimestampMillis(it.createdDate)
                        }
                    }
                }
                "alphabeticallyAsc" -> {
                    if (phrases.size > 1) {
                        phrases.sortWith(AlphabeticalPhraseAsc())
                    }
                }
                "alphabeticallyDsc" -> {
                    if (phrases.size > 1) {
                        phrases.sortWith(AlphabeticalPhraseDsc())
                    }
                }
            }
        }

        inner class AlphabeticalPhraseAsc : Comparator<Folder> {
            override fun compare(a: Folder, b: Folder): Int = a.title.compareTo(b.title)
        }

        inner class AlphabeticalPhraseDsc : Comparator<Folder> {
            override fun compare(a: Folder, b: Folder): Int = b.title.compareTo(a.title)
        }

        /**
         * Maps "app_theme" to an AppCompat night mode, with unknown values following the system,
         * then applies it at once. The context must be an AppCompatActivity or the cast throws.
         */
        fun applyAppTheme() {
            when (PreferenceManager.getDefaultSharedPreferences(context)
                .getString("app_theme", "system")) {
                "system" -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                )
                "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                )
            }
            (context as AppCompatActivity).delegate.applyDayNight()
        }

        /**
         * The mask keeps the action bits together with the no-enter-action flag. If that flag is
         * set, the value matches no case here. For example, SEARCH (3) | IME_FLAG_NO_ENTER_ACTION
         * (0x40000000) gives 0x40000003, which falls to else.
         */
        fun setEnterKeyIcon(editorInfo: EditorInfo, enterButton: AppCompatButton?) {
            when (editorInfo.imeOptions and (EditorInfo.IME_MASK_ACTION or EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
                EditorInfo.IME_ACTION_GO -> {
                    enterButton?.background = ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_right_arrow_button, context.theme
                    )
                }
                EditorInfo.IME_ACTION_NEXT -> {
                    enterButton?.background = ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_next_keyboard, context.theme
                    )
                }
                EditorInfo.IME_ACTION_SEND -> {
                    enterButton?.background = ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_send, context.theme
                    )
                }
                EditorInfo.IME_ACTION_SEARCH -> {
                    enterButton?.background = ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_search, context.theme
                    )
                }
                EditorInfo.IME_ACTION_DONE -> {
                    enterButton?.background = ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_tick, context.theme
                    )
                }
                else -> {
                    // This branch only sets the button text and leaves the current background in
                    // place. A null button is ignored by every branch.
                    enterButton?.text = "⏎"
                }
            }
        }

        /**
         * A null period gives an empty string. Month and year come from localized resources, while
         * day and week are fixed English words.
         */
        fun formatPeriod(period: Period?): String {
            return if (period != null) {
                when (period.unit) {
                    Period.Unit.DAY -> "Day"
                    Period.Unit.WEEK -> "Week"
                    Period.Unit.MONTH -> {
                        context.getString(R.string.month)
                    }
                    Period.Unit.YEAR -> {
                        context.getString(R.string.year)
                    }
                    Period.Unit.UNKNOWN -> ""
                }
            } else {
                return ""
            }

        }

        /**
         * Returns a color resource id, not a resolved color. Any "theme" value other than "light"
         * picks the dark text color.
         */
        private fun getTextColor(): Int {
            val textColor: Int
            if (PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("theme", "light") == "light"
            ) {
                textColor = R.color.lightTextColor
            } else {
                textColor = R.color.darkTextColor
            }
            return textColor
        }

        /**
         * The lint suppression is there because getColumnIndex may return -1. Each non-null row
         * adds its "phrase" string, and a null cell becomes the text "null" through toString. The
         * cursor is closed before returning.
         */
        @SuppressLint("Range")
        fun getPhrases(id: String): ArrayList<String> {
            val phraseList = ArrayList<String>()
            val phrases = database.getPhrasesCursor(id)
            phrases?.moveToFirst()
            if (phrases?.count != 0) {
                while (phrases?.isAfterLast != true) {
                    phraseList.add(
                        phrases?.getString(phrases.getColumnIndex("phrase")).toString()
                    )
                    phrases?.moveToNext()
                }
            }
            phrases?.close()
            return phraseList
        }

        /**
         * Appends to keyboardItem.subfolders the direct child folders of parentFolder. For each
         * one it opens two more short-lived cursors to count its child folders and its phrases.
         */
        @SuppressLint("Range")
        fun loadFolder(parentFolder: SavedItem, keyboardItem: Workspace) {
            val folders = database.getSubfolderCursor(parentFolder.folderId)
            folders?.moveToFirst()
            if (folders?.count != 0) {
                while (folders?.isAfterLast != true) {
                    val newFolder = SavedItem()
                    newFolder.folderId =
                        folders?.getString(folders.getColumnIndex("folderId")).toString()
                    newFolder.title =
                        folders?.getString(folders.getColumnIndex("title")).toString()
                    newFolder.icon =
                        folders?.getString(folders.getColumnIndex("icon")).toString()
                    newFolder.createdDate =
                        folders?.getString(folders.getColumnIndex("timestamp")).toString()

                    // The same subfolder query, run on the child's id, gives its number of
                    // grandchild folders, stored as count.
                    val keys = database.getSubfolderCursor(newFolder.folderId)
                    newFolder.count = keys?.count ?: 0
                    keys?.close()

                    val phrases = database.getPhrasesCursor(newFolder.folderId)
                    newFolder.phraseCount = phrases?.count ?: 0
                    phrases?.close()

                    // A subfolder is listed only if it holds at least one phrase (phraseCount) or one
                    // child folder (count). Empty folders are hidden.
                    if (newFolder.phraseCount != 0 || newFolder.count != 0) {
                        keyboardItem.subfolders.add(newFolder)
                    }
                    folders?.moveToNext()
                }
                // This sorts the whole subfolders list, including items added before this call, not
                // only the newly loaded ones.
                sortFolders(keyboardItem.subfolders)
            }
            folders?.close()
        }

        /**
         * Copies every entry into a Bundle, adds the pro status and the phrase count, and logs the
         * event to Firebase.
         */
        fun logEvent(firebaseAnalytics: FirebaseAnalytics, eventName: String, values: HashMap<String, String>) {
            val bundle = Bundle()
            values.forEach {
                // Keys and values longer than 40 characters are cut to their first 39. A key of
                // exactly 40 is kept as is.
                bundle.putString(
                    if (it.key.length > 40) it.key.substring(
                        0,
                        39
                    ) else it.key, if (it.value.length > 40) it.value.substring(0, 39) else it.value
                )
            }
            // These two fixed parameters are put after the caller's values, so they replace any
            // entries with the same names.
            val isProUser =
                if (MyApplication.isPro) "Yes, He is" else "No :("
            bundle.putString("current_phrases_count", MyApplication.phrasesCount.toString())
            bundle.putString("is_pro_version", isProUser)
            firebaseAnalytics.logEvent(eventName, bundle)
        }

        /**
         * A missing key or null preferences both give false.
         */
        fun isPreferenceEnabled(key: String): Boolean {
            return preferences?.getBoolean(key, false) ?: false
        }

        fun isHapticEnabled(): Boolean {
            return preferences?.getBoolean("haptic_feedback", false) ?: false
        }

        /**
         * MULTIPLY tints the existing background drawable by the theme's secondary background
         * color. Like getTextColor, it reads "theme" rather than "app_theme".
         */
        fun buildColorFilter(): PorterDuffColorFilter {
            lateinit var colorFilter: PorterDuffColorFilter
            if (PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("theme", "light") == "light"
            ) {
                colorFilter =
                    PorterDuffColorFilter(
                        ContextCompat.getColor(
                            context, R.color.lightSecondBGColor
                        ),
                        PorterDuff.Mode.MULTIPLY
                    )
            } else {
                colorFilter =
                    PorterDuffColorFilter(
                        ContextCompat.getColor(
                            context, R.color.darkSecondBGColor
                        ),
                        PorterDuff.Mode.MULTIPLY
                    )
            }
            return colorFilter
        }

        /**
         * Starts with the metrics height and then tries two Display methods by reflection. Each
         * one that succeeds overrides the previous value, and failures are silently skipped, so
         * the result comes from the last call that worked.
         */
        fun getScreenHeight(): Int {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val defaultDisplay: Display = windowManager.defaultDisplay
            val displayMetrics = DisplayMetrics()
            defaultDisplay.getMetrics(displayMetrics)
            var height = displayMetrics.heightPixels
            try {
                height =
                    Display::class.java.getMethod("getRawHeight").invoke(defaultDisplay) as Int
            } catch (ignored: Exception) {
            }

            try {
                val realSize = Point()
                Display::class.java.getMethod("getRealSize", Point::class.java).invoke(
                    defaultDisplay,
                    realSize
                )
                height = realSize.y
            } catch (ignored: Exception) {
            }
            return height
        }

        /**
         * Vibrates once for 200 ms. API 26 and above use a VibrationEffect at default amplitude,
         * and older versions use the deprecated duration overload.
         */
        fun vibrate() {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        200,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(200)
            }
        }

        /**
         * Does nothing unless "haptic_feedback" is true. On API 27 and above it asks the view for
         * key feedback even when the system setting is off, and a null view then gives no
         * feedback. Older versions vibrate for 200 ms whatever the view.
         */
        fun performHaptic(view: View?) {
            if (this.isHapticEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    view?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                } else {
                    vibrate()
                }
            }
        }

        /**
         * Unlike isPreferenceEnabled, the caller supplies the default, and the preferences are
         * fetched again on every call.
         */
        fun getBooleanPreference(key: String, defaultValue: Boolean): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)
        }

        /**
         * The first pattern matches the text form of java.util.Date.toString with zone and year.
         * If that fails, the text before "GMT" is parsed without zone or year, so SimpleDateFormat
         * uses 1970 and the default time zone. If both fail, the result is 0.
         */
        fun getTimestampMillis(timestamp: String): Long {
            return try {
                val sdf = SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH)
                val parsedDate = sdf.parse(timestamp)
                parsedDate?.time ?: 0L
            } catch (e: Exception) {
                // Fallback for different date format
                try {
                    val cleanedDate = timestamp.split("GMT")[0].trim()
                    val sdf = SimpleDateFormat("EEE MMM dd HH:mm:ss", Locale.ENGLISH)
                    sdf.parse(cleanedDate)?.time ?: 0L
                } catch (e: Exception) {
                    0L
                }
            }
        }

        /**
         * Alphanumeric keys and the other keys are switched on by separate preferences. Return,
         * space and delete have their own system effects, and every other key type uses the
         * standard click.
         */
        fun playKeySound(keyType: KeyType, isAlpha: Boolean = false) {
            val isEnabled =
                if (isAlpha) isPreferenceEnabled("alphanumeric_keys_sound") else isPreferenceEnabled(
                    "keys_sound"
                )
            if (isEnabled) {
                val effectType = when (keyType) {
                    KeyType.RETURN_KEY -> AudioManager.FX_KEYPRESS_RETURN
                    KeyType.SPACE_KEY -> AudioManager.FX_KEYPRESS_SPACEBAR
                    KeyType.DELETE_KEY -> AudioManager.FX_KEYPRESS_DELETE
                    else -> AudioManager.FX_KEYPRESS_STANDARD
                }
                // When the key is missing the volume is 5, and 0 when preferences is null. It is
                // passed as a float to AudioManager, and a null audio service means no sound
                // plays.
                val volume = preferences?.getInt("keys_volume", 5) ?: 0
                val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                am?.playSoundEffect(effectType, volume.toFloat())
            }
        }

    }
}
