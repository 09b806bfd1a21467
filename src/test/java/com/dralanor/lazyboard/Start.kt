/*
 * Runs the app under Robolectric in one test, where every step reads what the previous one
 * started: the intent Main fires on its first launch builds the onboarding screen, and the
 * activity onboarding fires after three presses builds the Main that is walked. idle() runs the
 * work that views post on the paused main looper, and texts() gathers what a screen shows so it
 * can be printed. The keyboard half depends on call order: create the service, make and set its
 * input view, give its window a token and show it, bind the EditText's connection, start the input
 * view, then measure and lay it out before reading or tapping tiles.
 */
package com.dralanor.lazyboard

import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dralanor.lazyboard.Activities.Main
import com.dralanor.lazyboard.Activities.OnboardingActivity
import com.dralanor.lazyboard.Keyboard.MyInputMethodService
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.time.Duration

/**
 * The program's start in its host: `mvn -B -q test -Dtest=Start` launches the app under Robolectric as
 * the system would on a first open (onboarding, then Main), walks Main's pages through the bottom
 * navigation and prints what each screen shows; then it runs the input method service on an editor as
 * the system does, prints the keyboard and types with it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    /**
     * Advances Robolectric's paused main looper by 300 ms, running whatever was posted in that
     * span, so navigation changes and page attachment have settled before anything is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** The text of every shown TextView under [view], in layout order (list rows included). */
    private fun texts(view: View, out: MutableList<String> = ArrayList()): List<String> {
        // An INVISIBLE or GONE view prunes its whole subtree, because its children are not shown
        // either.
        if (view.visibility != View.VISIBLE) return out
        // Blank texts are skipped, and newlines become spaces so that each text stays one item on
        // one printed line.
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString().replace('\n', ' '))
        // Children are visited depth first in index order, all appending to the same out list.
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    @Test
    fun run() {
        val launch = Robolectric.buildActivity(Main::class.java).setup().get()
        val onboardingIntent = shadowOf(launch).nextStartedActivity
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, onboardingIntent).setup().get()
        println("== Onboarding: " + texts(onboarding.window.decorView))
        val primary = onboarding.findViewById<View>(R.id.onboardingPrimaryButton)
        // The next step reads the activity onboarding started after these presses, so if three
        // presses do not start one, nextStartedActivity is null there.
        repeat(3) { primary.performClick() }

        val main = Robolectric.buildActivity(Main::class.java, shadowOf(onboarding).nextStartedActivity).setup().get()
        idle()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        val pager = main.findViewById<View>(R.id.viewpager2)
        // The !! throws if Main has no support action bar.
        println("== Main opens on: ${main.supportActionBar!!.title}")
        for (id in listOf(R.id.navigation_installing_Using, R.id.navigation_keys_list, R.id.navigation_preview, R.id.navigation_settings)) {
            // Setting selectedItemId selects the item as a tap would and runs the navigation
            // listener, which sets the page and the title printed below.
            nav.selectedItemId = id
            idle()
            println("== ${main.supportActionBar!!.title}")
            // ViewPager2's first child is its internal RecyclerView; the holder lookup gives null
            // when the current page is not laid out, and then the let prints nothing for that
            // page.
            val page = ((pager as ViewGroup).getChildAt(0) as RecyclerView)
                .findViewHolderForAdapterPosition((pager as androidx.viewpager2.widget.ViewPager2).currentItem)?.itemView
            page?.let { println(texts(it).joinToString(" | ")) }
        }
    
        main.finish()

        // The keyboard: created, its input view shown and handed an editor's InputConnection.
        val editText = EditText(main)
        val service = Robolectric.buildService(MyInputMethodService::class.java).create().get()
        val view = service.onCreateInputView()
        service.setInputView(view)
        // setToken is not part of the public SDK, so it is reached by reflection.
        ReflectionHelpers.callInstanceMethod<Any>(service.window, "setToken", from(IBinder::class.java, Binder()))
        service.window.show()
        val info = EditorInfo()
        // Binds the EditText's connection as the system would, with restarting false; typing on
        // the keyboard then commits into editText, which is printed after the tile tap.
        ReflectionHelpers.callInstanceMethod<Any>(service, "doStartInput",
            from(InputConnection::class.java, editText.onCreateInputConnection(info)),
            from(EditorInfo::class.java, info), from(Boolean::class.javaPrimitiveType, false))
        service.onStartInputView(info, false)
        // Lays the input view out at exactly 1080 px wide and at most 3000 px tall; no window
        // layout pass runs here, so without this the RecyclerView would create no tile children to
        // find or tap.
        fun layout() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, 1080, view.measuredHeight)
        }
        layout()
        println("== Keyboard: " + texts(view).joinToString(" | "))
        val tiles = view.findViewById<RecyclerView>(R.id.pageItemsList)
        // If the tile list is missing or empty, the tap and its print are skipped.
        if (tiles != null && tiles.childCount > 0) {
            tiles.getChildAt(0).performClick()
            layout()
            println("== Tapped the first tile; the editor holds: \"${editText.text}\"")
        }
        // After switching to the ABC layout, layout() runs again, so the new keys are measured and
        // visible before texts collects them.
        view.findViewById<View>(R.id.alphanumeric_keyboardButton).performClick()
        layout()
        println("== ABC keys: " + texts(view.findViewById(R.id.alphanumeric_keyboard_layout)).joinToString(" "))
    }
}
