/*
 * Logs one analytics event through KeyboardSettings' SettingsActions and checks the stored bundle:
 * the text value is cut, and the current phrase count and the free or paid state are added beside
 * it.
 */
package app.backup

import com.dralanor.lazyboard.MyApplication
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyboardSettingsTest {
    @Test
    fun eventsCarryTheirValuesCutAndTheFreeState() {
        val context = RuntimeEnvironment.getApplication()
        val analytics = FirebaseAnalytics.getInstance(context)
        // The count is set before logging so the bundle's "current_phrases_count" reads back as
        // "7".
        MyApplication.phrasesCount = 7
        val search = "a search text that is longer than forty characters"
        KeyboardSettings(context).SettingsActions().logEvent(analytics, "search_in_folder", hashMapOf("text" to search))
        val (name, bundle) = analytics.events.last()
        assertEquals("search_in_folder", name)
        // Only the first 39 characters of a longer value are kept.
        assertEquals(search.substring(0, 39), bundle!!.getString("text"))
        assertEquals("7", bundle.getString("current_phrases_count"))
        assertEquals("No :(", bundle.getString("is_pro_version"))
    }
}
