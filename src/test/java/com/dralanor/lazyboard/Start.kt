package com.dralanor.lazyboard

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dralanor.lazyboard.Activities.Main
import com.dralanor.lazyboard.Activities.OnboardingActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The program's start in its host: `mvn -B -q test -Dtest=Start` launches the app under Robolectric as
 * the system would on a first open (onboarding, then Main), walks Main's pages through the bottom
 * navigation and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The text of every shown TextView under [view], in layout order (list rows included). */
    private fun texts(view: View, out: MutableList<String> = ArrayList()): List<String> {
        if (!view.isShown) return out
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString().replace('\n', ' '))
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
        repeat(3) { primary.performClick() }

        val main = Robolectric.buildActivity(Main::class.java, shadowOf(onboarding).nextStartedActivity).setup().get()
        idle()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        val pager = main.findViewById<View>(R.id.viewpager2)
        println("== Main opens on: ${main.supportActionBar!!.title}")
        for (id in listOf(R.id.navigation_installing_Using, R.id.navigation_keys_list, R.id.navigation_preview, R.id.navigation_settings)) {
            nav.selectedItemId = id
            idle()
            println("== ${main.supportActionBar!!.title}")
            val page = ((pager as ViewGroup).getChildAt(0) as RecyclerView).let { rv ->
                (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.left == 0 }
            }
            page?.let { println(texts(it).joinToString(" | ")) }
        }
    }
}
