/*
 * Tests the settings screen under Robolectric by adding SettingsHostFragment to a plain
 * AppCompatActivity and reaching its nested SettingsFragment through the child fragment manager.
 * Preferences are clicked or set, and the tests check stored values, the night mode, started
 * intents, dialogs, files written under the external files directory, and the database after the
 * delete-all flow. Premium state lives in static fields of MyApplication and is reset after each
 * test. Background database work is awaited by polling against a deadline while idling the main
 * looper.
 */
package app.intro

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import androidx.preference.TwoStatePreference
import app.backup.DatabaseHelper
import app.backup.SpecialFolders
import app.common.PremiumPlan
import app.model.Folder
import app.model.SavedItem
import com.dralanor.lazyboard.Activities.PremiumActivity
import com.dralanor.lazyboard.Activities.WebActivty
import com.dralanor.lazyboard.CustomViews.CustomEditText
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsHostFragmentTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var host: SettingsHostFragment

    /**
     * Each call builds a new activity and host. commitNow attaches the host at once, and the cast
     * throws if the child at R.id.settings is not a SettingsFragment.
     */
    private fun open(): SettingsHostFragment.SettingsFragment {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host = SettingsHostFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        idle()
        return host.childFragmentManager.findFragmentById(R.id.settings) as SettingsHostFragment.SettingsFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(activity)
    /**
     * Idles after the click so that dialogs, snackbars and started activities posted to the looper
     * are in place.
     */
    private fun SettingsHostFragment.SettingsFragment.click(key: String) =
        findPreference<Preference>(key)!!.performClick().also { idle() }
    /**
     * nextStartedActivity takes the next intent off the queue, so each call returns a newer one,
     * or null when none is left.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @After
    fun reset() {
        MyApplication.isPro = false
        MyApplication.premiumPlan = null
    }

    @Test
    fun everyPreferenceShowsAndIsStoredAndAppThemeSwitchesNightMode() {
        val settings = open()
        for (key in listOf("theme", "sort_keys", "keyboard_height", "alphanumeric_keyboard_language", "app_theme"))
            assertNotNull(key, settings.findPreference<ListPreference>(key)?.entries)
        for (key in listOf("keys_sound", "alphanumeric_keys_sound", "haptic_feedback", "showing_clipboard", "saving_clipboard",
            "popup_visibility", "move_back_to_bottom", "add_space_after_inserting_phrase", "show_glimpse_from_phrase_content",
            "hide_undo", "hide_redo", "hide_lazyboard", "hide_abc", "hide_keyboard", "auto_send")) {
            val switch = settings.findPreference<TwoStatePreference>(key)!!
            val was = switch.isChecked
            switch.performClick()
            // Reading with the old value as the default makes a key that was never written fail
            // the check.
            assertEquals(key, !was, prefs().getBoolean(key, was))
        }
        settings.findPreference<SeekBarPreference>("keys_volume")!!.value = 7
        assertEquals(7, prefs().getInt("keys_volume", 5))
        settings.findPreference<ListPreference>("keyboard_height")!!.value = "1.15"
        assertEquals("1.15", prefs().getString("keyboard_height", "0.85"))
        settings.findPreference<ListPreference>("app_theme")!!.value = "dark"
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        settings.findPreference<ListPreference>("app_theme")!!.value = "system"
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun tryOutButtonShowsTheKeyboardAndHidingItResetsTheField() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val service = ComponentName(context, "com.dralanor.lazyboard.Keyboard.MyInputMethodService")
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo(service.packageName, service.className, "LazyBoard", null)))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, service.flattenToShortString())
        open()
        val field = host.requireView().findViewById<CustomEditText>(R.id.tryOutEditText)
        host.requireView().findViewById<FloatingActionButton>(R.id.tryOutImageButton).performClick()
        assertEquals(View.VISIBLE, field.visibility)
        assertTrue(field.hasFocus())
        assertTrue(shadowOf(imm).isSoftInputVisible)
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, field.visibility)
    }

    @Test
    fun premiumOnlyKeysOpenThePremiumScreenWhenUnpaid() {
        val settings = open()
        for (key in listOf("export_phrases", "share_phrases_with_friends", "share_dp", "import_phrases")) {
            settings.click(key)
            assertEquals(key, PremiumActivity::class.java.name, started().component?.className)
        }
    }

    @Test
    fun premiumOnlyKeysExportShareAndHelpWhenPaid() {
        MyApplication.isPro = true // test-only: premium
        val settings = open()
        settings.click("export_phrases")
        // single() also fails if an earlier file is still in the folder.
        val csv = File(activity.getExternalFilesDir(null), "lazyboard").listFiles()!!.single()
        assertTrue(csv.readLines().first().contains("lazyboard_phrases_android"))
        assertEquals(activity.getString(R.string.exported_to) + csv.absolutePath,
            activity.findViewById<android.widget.TextView>(R.id.snackbar_text).text.toString())

        settings.click("share_phrases_with_friends")
        val share = started()
        assertEquals(Intent.ACTION_SEND, share.action)
        val csvUri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dralanor.lazyboard.provider", csvUri.authority)

        settings.click("share_dp")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val dbUri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dralanor.lazyboard.provider", dbUri.authority)
        assertTrue(File(activity.getExternalFilesDir(null), "myDBfile.db").exists())

        settings.click("import_phrases")
        val help = ShadowDialog.getLatestDialog()
        assertTrue(help.isShowing)
        assertEquals(activity.getString(R.string.we_are_assuming_you_exported_the_phrases_file_or_you_get_it_from_your_friend),
            help.findViewById<android.widget.TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun deleteAllKeysAsksThenKeepsOnlyTrashAndClipboard() {
        val settings = open()
        val db = DatabaseHelper(activity, null)
        fun folder(title: String) = db.insertFolder(SavedItem().apply { this.title = title }).toString()
        SpecialFolders.setTrashFolderId(activity, folder("Trash"))
        SpecialFolders.setClipboardFolderId(activity, folder("Clipboard"))
        val work = folder("Work")
        db.insertPhrase(Folder().apply { title = "hi"; text = "hello" }, work)
        db.insertPhoto(work, "photo", "/p.png", byteArrayOf(1))

        settings.click("delete_all_keys")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle() // the dialog hands the click on through the main looper
        // the click shows the progress bar, which hides once the background clear is done
        val progress = activity.findViewById<View>(app.common.ViewIds.progressBar)
        // Waits up to 20 s for the progress bar to hide, idling the looper so the hide can run.
        val deadline = System.currentTimeMillis() + 20000
        while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        assertEquals(0, db.getPhraseAndPhotoCount())
        db.getAllFoldersCursor().use { c ->
            val titles = generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("title")) else null }.toSet()
            assertEquals(setOf("Trash", "Clipboard"), titles)
        }
    }

    @Test
    fun deleteAllKeysFinishesWhenTheScreenWasLeft() {
        val settings = open()
        val db = DatabaseHelper(activity, null)
        db.insertPhrase(Folder().apply { title = "hi"; text = "hello" }, "-1")
        // dbHandler is private, so reflection reads the exact helper whose database the clear
        // uses.
        val field = SettingsHostFragment.SettingsFragment::class.java.getDeclaredField("dbHandler").apply { isAccessible = true }
        val held = (field.get(settings) as DatabaseHelper).writableDatabase
        held.beginTransaction() // the clear waits for the database until the screen is gone
        settings.click("delete_all_keys")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Any uncaught exception from the background thread is recorded instead of ending the run,
        // and the old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            activity.supportFragmentManager.beginTransaction().remove(host).commitNow()
            held.endTransaction()
            val deadline = System.currentTimeMillis() + 10000
            // Waits up to 10 s for the rows to go. The extra 500 ms and the idle let any
            // completion callback posted to the main thread run before crash is checked.
            while (db.getPhraseAndPhotoCount() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            Thread.sleep(500)
            idle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(0, db.getPhraseAndPhotoCount())
        assertNull(crash)
    }

    @Test
    fun getPremiumOpensThePremiumScreenAndThePlanShowsWhenPremium() {
        open().click("get_premium")
        assertEquals(PremiumActivity::class.java.name, started().component?.className)
        MyApplication.isPro = true // test-only: premium
        MyApplication.premiumPlan = PremiumPlan.Monthly
        val category = open().findPreference<PreferenceCategory>("unlock_premium")!!
        assertEquals(activity.getString(R.string.lazyboard_premium), category.title)
        assertEquals(activity.getString(R.string.active), category.getPreference(0).title)
        assertEquals(activity.getString(R.string.monthly_plan), category.getPreference(0).summary)
    }

    @Test
    fun privacyPolicyOpensTheWebPageAndTheOtherLinksSendTheirIntents() {
        val settings = open()
        settings.click("privacy_policy")
        val web = started()
        assertEquals(WebActivty::class.java.name, web.component?.className)
        val page = Robolectric.buildActivity(WebActivty::class.java, web).setup().get()
        assertEquals(activity.getString(R.string.privacy_policy), page.title)
        assertEquals("https://privacy.example/privacy-policy",
            shadowOf(page.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView }).lastLoadedUrl)

        settings.click("whats_new")
        assertEquals("https://release-notes.example/release-notes", started().dataString)
        settings.click("rate_us")
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", started().dataString)
        settings.click("follow_lazyboard")
        assertEquals("https://twitter.com/exampleapp", started().dataString)
        settings.click("share_lazyboard")
        assertEquals(Intent.ACTION_SEND, started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        settings.click("feedback")
        assertEquals("feedback@app.example", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.schemeSpecificPart)
    }
}
