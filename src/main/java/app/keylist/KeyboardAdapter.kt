/*
 * Shows a list of Workspace items either as square icon keys or as phrase, photo and folder rows.
 * onCreateViewHolder picks the layout and onBindViewHolder hands each holder its item, the
 * showIcons flag, the selected position and the listener. The holder reads default shared
 * preferences for the theme, key height, glimpse and haptic settings: from the input method
 * service when the listener is one, otherwise from the view's context. A click may give haptic
 * feedback, then reports the item and its position to the listener.
 */
package app.keylist

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.ThumbnailUtils
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Display
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.dralanor.lazyboard.Keyboard.MyInputMethodService
import com.dralanor.lazyboard.R

import app.backup.inflateView
import app.model.PhraseItem
import app.model.Workspace
import app.keyboard.ui.KeyboardListener
import app.util.ViewIds

import java.lang.reflect.Method

/**
 * The adapter never calls a notify method itself, so the caller must refresh it after changing the
 * list, the selection or the showIcons flag.
 */
class KeyboardAdapter(
    keyboardItems: MutableList<Workspace>,
    private var showIcons: Boolean,
    private val listener: KeyboardListener
) : RecyclerView.Adapter<KeyboardAdapter.KeyboardViewHolder>() {
    /**
     * This holds the same list object that was passed in, so later changes to that list show up
     * here once the adapter is notified.
     */
    private var items: List<Workspace> = keyboardItems
    /**
     * This is the index of the icon key drawn with the highlight color. It starts at 0, so the
     * first key is highlighted until setSelectedPosition is called.
     */
    private var selectedPosition = 0
    /**
     * getItemViewType returns one of these two values and onCreateViewHolder compares against
     * them.
     */
    private val typePage = 1
    private val typePhoto = 2

    /**
     * bind sets listener and item, and onClick reads both with !!, so a click that arrives before
     * the first bind throws.
     */
    class KeyboardViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var rootView: View
        private var listener: KeyboardListener? = null
        private var item: Workspace? = null
        // The title's colors from the layout, put back on a phrase row bound without a tint.
        private val titleColors = v.findViewById<TextView>(ViewIds.title)?.textColors

        init {
            rootView = v
            v.setOnClickListener(this)
        }

        /**
         * In icon mode every item becomes a key showing its folder's icon. Otherwise the row is
         * filled by kind, and any kind other than the four listed leaves the inflated views
         * untouched.
         */
        fun bind(keyboardItem: Workspace, showIcons: Boolean, selectedPosition : Int, listener : KeyboardListener) {
            this.listener = listener
            item = keyboardItem

            val preferences: SharedPreferences?

            if(showIcons) {
                preferences = if(listener is MyInputMethodService) PreferenceManager.getDefaultSharedPreferences(listener) else PreferenceManager.getDefaultSharedPreferences(rootView.context)
                // The key is colored first, then sized, and finally labelled.
                applyKeyColor(selectedPosition, preferences)
                updateKeyHeight(preferences)
                val textView: TextView = rootView.findViewById<AppCompatTextView>(ViewIds.keyLabel)
                val text = keyboardItem.folder.icon
                textView.text = text
            }
            else{
                // The glimpse is hidden here, but bindPhrase may show it again through
                // updateGlimpse.
                if (keyboardItem.type == PhraseItem.Kind.Phrase) {
                    val glimpse: TextView = rootView.findViewById<AppCompatTextView>(ViewIds.glimpse)
                    glimpse.visibility = View.GONE
                    bindPhrase(keyboardItem)
                } else if (keyboardItem.type == PhraseItem.Kind.PHOTO) {
                    // first() throws NoSuchElementException if the item has no phrases.
                    val path = keyboardItem.phrases.first().icon
                    val bitmap = if (path != null) BitmapFactory.decodeFile(path) else null
                    // The decoded image is scaled and center-cropped to a 90 dp square. At a
                    // density of 2.0 that is 180 by 180 px.
                    val croppedBitmap : Bitmap? = ThumbnailUtils.extractThumbnail(bitmap, dpToPx(90F).toInt(), dpToPx(90F).toInt())
                    rootView.findViewById<AppCompatImageView>(ViewIds.photo)
                        .setImageBitmap(croppedBitmap)
                    val text = keyboardItem.phrases.first().title
                    val textView = rootView.findViewById<AppCompatTextView>(ViewIds.photoTitle)
                    textView.text = text
                } else if (keyboardItem.type == PhraseItem.Kind.SubFolder || keyboardItem.type == PhraseItem.Kind.RandomPhrase) {

                    val glimpse: TextView = rootView.findViewById<AppCompatTextView>(ViewIds.glimpse)
                    glimpse.visibility = View.GONE
                    // This throws if subfolders is empty. The label is the folder icon, a space,
                    // then the folder title.
                    val folder = keyboardItem.subfolders.first()
                    val textView: TextView = rootView.findViewById<AppCompatTextView>(ViewIds.title)
                    textView.text = folder.icon + " " + folder.title
                }
            }

        }

        /**
         * The theme key defaults to "light", which gives #e6e6e6. With null preferences the theme
         * is null, so the darker #303030 is used. SRC mode replaces the background's color
         * outright rather than blending with it.
         */
        private fun applyKeyColor(position: Int, preferences: SharedPreferences?) {
            val theme = preferences?.getString("theme", "light")
            var hexColor = "#303030"
            if (theme ==  "light"  ) {
                hexColor = "#e6e6e6"
            }

            // For example, with selectedPosition 3 only the holder currently at adapter position 3
            // gets #aeaeae.
            if (position == absoluteAdapterPosition) {
                val color = "#aeaeae"
                val drawable = rootView.findViewById<AppCompatTextView>(ViewIds.keyLabel).background
                drawable.colorFilter = PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC)
            } else {
                val drawable = rootView.findViewById<AppCompatTextView>(ViewIds.keyLabel).background
                drawable.colorFilter = PorterDuffColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC)
            }
        }

        /**
         * In portrait the side is screenHeight × 0.23 × keyboardHeight × 0.18. For example, 2000
         * px at 0.85 gives 2000 × 0.23 = 460, then 391, then 70.38, which becomes 70 px. Landscape
         * uses 10% of the screen height. A stored value that is not a number makes toFloat throw.
         */
        private fun updateKeyHeight(preferences: SharedPreferences?) {

            val keyboardHeightStr = preferences?.getString("keyboard_height", "0.85")
            // A missing preferences object makes this 0, which gives a portrait key 0 px tall.
            val keyboardHeight = keyboardHeightStr?.toFloat() ?: 0f

            val screenHeight = getScreenHeight()
            val a = 0.23f
            val b = 0.18f
            var mHeight = 0f
            if (rootView.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mHeight = (screenHeight * 0.10f)
            }
            else{
                mHeight = (screenHeight * a * keyboardHeight * b)
            }
            val height  = mHeight.toInt()
            // Width and height are set to the same value, so the key is square.
            rootView.findViewById<AppCompatTextView>(ViewIds.keyLabel).layoutParams.height = height
            rootView.findViewById<AppCompatTextView>(ViewIds.keyLabel).layoutParams.width = height
            rootView.findViewById<AppCompatTextView>(ViewIds.keyLabel).requestLayout()
        }

        /**
         * Both branches read the same key with a default of false and differ only in which context
         * supplies the preferences.
         */
        private fun isHapticEnabled(): Boolean {

            return when (val currentListener = listener) {
                is MyInputMethodService -> {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(currentListener)
                    prefs?.getBoolean("haptic_feedback", false) ?: false
                }
                else -> {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(rootView.context)
                    prefs?.getBoolean("haptic_feedback", false) ?: false
                }
            }
        }

        /**
         * The height starts as the metrics height, then each reflective call overwrites it on
         * success, so the real size wins when it is available. A failed call keeps the earlier
         * value. Without a listener the result is 0, which makes the key height 0.
         */
        private fun getScreenHeight(): Int {
            if (listener != null) {
                val windowManager = rootView.context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager

                val display = windowManager?.defaultDisplay

                val displayMetrics = DisplayMetrics()
                display?.getMetrics(displayMetrics)
                var mHeight = displayMetrics.heightPixels
                try {
                    val rawHeightMethod: Method = Display::class.java.getMethod("getRawHeight")
                    mHeight = rawHeightMethod.invoke(display) as Int
                } catch (e: Exception) {
                    // method not available: keep the previous height
                }
                try {
                    val realSize = Point()
                    Display::class.java.getMethod("getRealSize", Point::class.java).invoke(display, realSize)
                    mHeight = realSize.y
                } catch (e: Exception) {
                    // method not available: keep the previous height
                }
                return mHeight
            } else {
                return 0
            }
        }

        /**
         * On API 27 and above, FLAG_IGNORE_GLOBAL_SETTING lets the app's own preference decide
         * even if system haptics are off. Older devices vibrate for 200 ms instead.
         */
        private fun performHaptic(view: View?) {
            if (isHapticEnabled()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // API 27
                    view?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                } else {
                    vibrate(view)
                }
            }
        }

        /**
         * The tint comes from the first phrase's color string, and a missing "#" is added, so
         * "ff0000" becomes "#ff0000". Both the tint branch and the else branch set the title color
         * and the background filter, so a recycled row never keeps a previous row's tint.
         */
        private fun bindPhrase(keyboardItem: Workspace) {
            val currentListener = listener
            val preferences = if(currentListener is MyInputMethodService) PreferenceManager.getDefaultSharedPreferences(currentListener) else PreferenceManager.getDefaultSharedPreferences(rootView.context)
            var hexColorFolder = keyboardItem.phrases.first().color
            // The value "-200" means no tint: the background and the title keep the layout's colors,
            // also on a row recycled from a tinted one.
            if (hexColorFolder != "-200" && keyboardItem.type != PhraseItem.Kind.PHOTO) {
                if (hexColorFolder.isNotEmpty() && hexColorFolder.first().toString() != "#") {
                    hexColorFolder = "#$hexColorFolder"
                }

                // -1 is opaque white as an ARGB int, and MULTIPLY by white leaves the background
                // unchanged when parsing fails.
                var color = -1

                try {
                    color = Color.parseColor(hexColorFolder)
                } catch (e: IllegalArgumentException) {
                    // invalid color: keep white
                }

                // Only an exact black (case-insensitive) gets white text; every other tint,
                // including dark ones such as "#101010", gets black text.
                val folderTextColorHex = if (hexColorFolder.lowercase() == "#000000") "#ffffff" else "#000000"
                rootView.findViewById<AppCompatTextView>(ViewIds.title).setTextColor(Color.parseColor(folderTextColorHex))
                rootView.findViewById<LinearLayoutCompat>(ViewIds.itemLayout).background.setColorFilter(
                    PorterDuffColorFilter(
                        color,
                        PorterDuff.Mode.MULTIPLY
                    )
                )
            } else {
                titleColors?.let { rootView.findViewById<AppCompatTextView>(ViewIds.title).setTextColor(it) }
                rootView.findViewById<LinearLayoutCompat>(ViewIds.itemLayout).background.clearColorFilter()
            }

            val textView: TextView = rootView.findViewById<AppCompatTextView>(ViewIds.title)
            val text = keyboardItem.phrases.first().title
            textView.text = text
            updateGlimpse(preferences, keyboardItem)
        }

        /**
         * The glimpse is off by default and also off when preferences is null. Clearing the text
         * when hidden stops a recycled row from keeping another phrase's preview.
         */
        private fun updateGlimpse(preferences: SharedPreferences?, keyboardItem: Workspace) {
            if (preferences?.getBoolean("show_glimpse_from_phrase_content", false) ?: false) {
                rootView.findViewById<AppCompatTextView>(ViewIds.glimpse).visibility = View.VISIBLE
                val phraseText = keyboardItem.phrases.first().text
                rootView.findViewById<AppCompatTextView>(ViewIds.glimpse).text = phraseText
                // The preview keeps only the first 100 characters. For example, a 250-character
                // text shows indices 0 to 99.
                if (phraseText.length > 100) {
                    rootView.findViewById<AppCompatTextView>(ViewIds.glimpse).text = phraseText.substring(0, 100)
                }
            } else {
                rootView.findViewById<AppCompatTextView>(ViewIds.glimpse).visibility = View.GONE
                rootView.findViewById<AppCompatTextView>(ViewIds.glimpse).text = ""
            }
        }

        /**
         * On API 26 and above this plays a single 200 ms pulse at default amplitude. Below that it
         * uses the deprecated duration-only overload. Nothing happens if the vibrator service is
         * unavailable.
         */
        private fun vibrate(view: View?) {
            val vibrator = view?.context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(
                    VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
                )
            }else {

                @Suppress("DEPRECATION")
                vibrator?.vibrate(200)
            }
        }

        /**
         * For example, 90 dp at a density of 3.0 converts to 270 px.
         */
        fun dpToPx(dp: Float): Float {
            val displayMetrics = rootView.context.resources.displayMetrics
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics)
        }

        /**
         * absoluteAdapterPosition is NO_POSITION (-1) when the holder is detached, and max clamps
         * that to 0. The haptic check is repeated inside performHaptic.
         */
        override fun onClick(view: View) {
            if (isHapticEnabled()) performHaptic(view)
            listener!!.onKeyboardItemClick(item!!, Math.max(absoluteAdapterPosition, 0))
        }
    }

    override fun onBindViewHolder(holder: KeyboardViewHolder, position: Int) {
        // The holder gets the adapter's current selectedPosition, so a new selection only shows on
        // rows bound after it is set.
        holder.bind(items.get(position), showIcons, selectedPosition, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyboardViewHolder {
        // Create a new view, which defines the UI of the list item
        var v = parent.inflateView(R.layout.page_row, false)
        // Each later check overrides the earlier one: a photo replaces page_row, and icon mode
        // replaces both, so photos also use icon_row there.
        if (viewType == typePhoto) v = parent.inflateView(R.layout.photo_row, false)
        if(showIcons) v = parent.inflateView(R.layout.icon_row, false)
        return KeyboardViewHolder(v)
    }

    /**
     * Only the field is stored; no row is redrawn until the adapter is notified.
     */
    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // A PHOTO item gets typePhoto; every other kind, folders included, gets typePage.
        return if (items.get(position).type == PhraseItem.Kind.PHOTO) typePhoto else typePage
    }
}
