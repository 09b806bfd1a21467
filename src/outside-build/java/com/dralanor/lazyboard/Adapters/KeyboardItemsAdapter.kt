/*
 * Renders keyboard items for the input method in one of two modes chosen at construction. With
 * isTabScroll, each row is a square tab showing a folder icon, tinted to mark selectedIndex and
 * sized from the screen height. Otherwise each row shows a phrase title, optionally colored, or a
 * folder's icon and title. Preferences, screen measuring and haptic feedback only take effect when
 * the listener is MyInputMethodService. A tap may give haptic feedback, then passes the bound item
 * and its position to OnPhraseSelect.
 */
package com.dralanor.lazyboard.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.view.Display
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.dralanor.lazyboard.Helpers.inflate
import com.dralanor.lazyboard.Keyboard.MyInputMethodService
import com.dralanor.lazyboard.Keyboard.OnPhraseSelect
import com.dralanor.lazyboard.Models.Key
import com.dralanor.lazyboard.Models.KeyboardItem
import com.dralanor.lazyboard.R

class KeyboardItemsAdapter(
    private var keyboardItems: ArrayList<KeyboardItem>,
    private var isTabScroll: Boolean,
    private val listener: OnPhraseSelect
) : RecyclerView.Adapter<KeyboardItemsAdapter.MyViewHolder>() {

    /**
     * Position of the highlighted tab in tab mode. It is read only while binding, so after a
     * change the affected rows must be rebound to show it.
     */
    var selectedIndex = 0

    override fun getItemCount() = keyboardItems.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val keyboardItem = keyboardItems[position]

        holder.bindKey(keyboardItem, isTabScroll, selectedIndex, listener)
    }

    /**
     * viewType is ignored, so every holder in one adapter uses the same layout: icon_row in tab
     * mode and page_row otherwise.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val regularView = parent.inflate(R.layout.page_row, false)

        val view = if (isTabScroll) parent.inflate(R.layout.icon_row, false) else regularView

        return MyViewHolder(view)
    }

    class MyViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        var view: View = v
        // The title's colors from the layout, put back on a phrase bound without a custom color.
        private val titleColors = v.findViewById<AppCompatTextView>(R.id.pageTextView)?.textColors

        var keyboardItem: KeyboardItem? = null
        var listener: OnPhraseSelect? = null

        /**
         * Returns true only when the listener is MyInputMethodService and its "haptic_feedback"
         * preference is on. The preference is read again on every call, and any other listener
         * turns feedback off.
         */
        private fun canPerformHapticFeedback(): Boolean {
            if (listener is MyInputMethodService) {
                val service = listener as MyInputMethodService
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service)
                var currentValue = false
                if (sharedPreferences != null){
                    currentValue = sharedPreferences.getBoolean("haptic_feedback", false)
                }

                return currentValue
            }

            return false
        }

        private fun performHapticFeedback(v: View?){
            if (canPerformHapticFeedback()) {
                // From O_MR1 the view's KEYBOARD_TAP feedback is used with
                // FLAG_IGNORE_GLOBAL_SETTING, so the app preference decides rather than the system
                // touch-feedback setting. Older versions fall back to a direct vibration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    v?.performHapticFeedback(
                        HapticFeedbackConstants.KEYBOARD_TAP,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    )
                } else {
                    vibrate(v)
                }
            }
        }

        /**
         * Returns the screen height in pixels, or 0 when the listener is not MyInputMethodService;
         * inside apply the receiver is the listener, so getSystemService is called on the service.
         * It starts from DisplayMetrics.heightPixels, then tries getRawHeight and getRealSize by
         * reflection. Each later success overwrites the earlier value and each failure is ignored,
         * so the last method that works wins.
         */
        private fun getDeviceHeight(): Int {
            listener?.apply {
                if (this is MyInputMethodService) {
                    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val display = wm.defaultDisplay
                    val metrics = DisplayMetrics()
                    display.getMetrics(metrics)
                    var screenHeight = metrics.heightPixels
                    try {
                        val mGetRawH = Display::class.java.getMethod("getRawHeight")
                        screenHeight = mGetRawH.invoke(display) as Int
                    } catch (ignored: java.lang.Exception) {}

                    try {
                        val realSize = Point()
                        Display::class.java.getMethod("getRealSize", Point::class.java)
                            .invoke(display, realSize)
                        screenHeight = realSize.y
                    } catch (ignored: java.lang.Exception) {}

                    return screenHeight
                }
            }

            return 0
        }

        @SuppressLint("WrongConstant")
        private fun vibrate(v: View?) {
            // A missing context, or a service that is not a Vibrator, leaves vibrator null and the
            // safe calls do nothing. Both version paths vibrate for 200 ms.
            val vibratorService = v?.context?.getSystemService(Context.VIBRATOR_SERVICE)
            val vibrator = vibratorService as? Vibrator

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            else
                vibrator?.vibrate(200)
        }

        init {
            v.setOnClickListener(this)
        }

        fun bindKey(
            keyboardItem: KeyboardItem,
            isTabScroll: Boolean,
            selectedIndex: Int,
            listener: OnPhraseSelect
        ) {
            this.listener = listener
            this.keyboardItem = keyboardItem

            if (isTabScroll) {
                // Tab rows are styled only for a MyInputMethodService listener; with any other
                // listener the row keeps its layout defaults and gets no icon text.
                if (listener is MyInputMethodService) {
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(listener)
                    val defaultTheme = sharedPreferences.getString("theme", "light")

                    // Any theme value other than "light" gets the second tab color.
                    val iconScrollBg = if (defaultTheme == "light") "#e6e6e6" else "#303030"

                    // The filter uses PorterDuff.Mode.SRC, so it replaces the background's colors
                    // outright. Both branches set it, so a recycled tab never keeps an old
                    // highlight.
                    if (selectedIndex == adapterPosition) {
                        view.findViewById<AppCompatTextView>(R.id.iconTextView).background.colorFilter =
                            PorterDuffColorFilter(Color.parseColor("#aeaeae"), PorterDuff.Mode.SRC)
                    } else {
                        view.findViewById<AppCompatTextView>(R.id.iconTextView).background.colorFilter =
                            PorterDuffColorFilter(Color.parseColor(iconScrollBg), PorterDuff.Mode.SRC)
                    }


                    // The height setting is stored as a string. Null preferences give 0, which
                    // makes the tab 0 px tall, and a non-numeric value would make toFloat throw.
                    val recentlyUsedKeyboardHeightRatio: Float =sharedPreferences?.getString("keyboard_height", "0.85")?.toFloat() ?: 0.0f
                    val defaultHeight: Float = 0.23f
                    val btnRatio = 0.18f

                    val deviceHeight = getDeviceHeight()

                    val context = view.context

                    val resources = context.resources
                    val config = resources.configuration

                    var finalHeight: Int
                    // Example: a deviceHeight of 2000 gives 2000 × 0.23 = 460, then × 0.85 = 391,
                    // then × 0.18 = 70.38, truncated to 70 px for both width and height.
                    finalHeight = (((deviceHeight.toFloat() * defaultHeight) * recentlyUsedKeyboardHeightRatio) * btnRatio).toInt()

                    // Landscape ignores the height setting entirely: a deviceHeight of 2000 gives
                    // 200 px.
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
                        finalHeight = (deviceHeight.toFloat() * 0.10f).toInt()
                    }

                    view.findViewById<AppCompatTextView>(R.id.iconTextView).layoutParams.height = finalHeight
                    view.findViewById<AppCompatTextView>(R.id.iconTextView).layoutParams.width = finalHeight
                    view.findViewById<AppCompatTextView>(R.id.iconTextView).requestLayout()

                    view.findViewById<AppCompatTextView>(R.id.iconTextView).text =
                        keyboardItem.folder.icon
                }
            } else {
                if (keyboardItem.type == Key.KeyType.Phrase){
                    // first() throws on an empty phrase list, so a Phrase item must carry at least
                    // one phrase. Only that first phrase's color and title are shown.
                    val color = keyboardItem.phrases.first().color

                    // "-200" means no custom color; the row gets the layout's text color and an
                    // untinted background, also when it was recycled from a colored row.
                    if (color != "-200"){

                        // Color.parseColor throws IllegalArgumentException on a value it cannot
                        // parse.
                        val parsedColor = Color.parseColor(color)

                        // Only "#ffffff", compared case-insensitively, gets the "#000000" text
                        // color; every other custom color gets "#ffffff" text.
                        if (color.toLowerCase() == "#ffffff"){
                            view.findViewById<AppCompatTextView>(R.id.pageTextView).setTextColor(Color.parseColor("#000000"))
                        } else {
                            view.findViewById<AppCompatTextView>(R.id.pageTextView).setTextColor(Color.parseColor("#ffffff"))
                        }


                        view.findViewById<AppCompatTextView>(R.id.pageTextView).background.colorFilter = PorterDuffColorFilter(parsedColor, PorterDuff.Mode.SRC)
                    } else {
                        titleColors?.let { view.findViewById<AppCompatTextView>(R.id.pageTextView).setTextColor(it) }
                        view.findViewById<AppCompatTextView>(R.id.pageTextView).background?.clearColorFilter()
                    }
                    view.findViewById<AppCompatTextView>(R.id.pageTextView).text =
                        keyboardItem.phrases.first().title

                } else {
                    // Folder rows show the folder's icon and title joined by a single space.
                    view.findViewById<AppCompatTextView>(R.id.pageTextView).text =
                        "${keyboardItem.folder.icon} ${keyboardItem.folder.title}"

                }

            }
        }

        override fun onClick(v: View?) {
            if (canPerformHapticFeedback()){
                performHapticFeedback(v)
            }

            // Math.max maps RecyclerView.NO_POSITION (-1) to 0, so a click on a detached holder is
            // still reported, as position 0.
            listener!!.onSelect(keyboardItem!!, Math.max(adapterPosition, 0))
        }
    }
}
