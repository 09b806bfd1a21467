/*
 * Hosts the settings screen: a preference list plus a floating button that opens a text field for
 * testing the app's own keyboard. The host inflates the layout, places the nested SettingsFragment
 * into the settings container and wires the try-out button, whose shown or hidden state lives in
 * tryOutActive. That state is set by the button's click listener and reset by onKeyboardHidden,
 * which the edit text calls through TryOutListener. The nested fragment loads preferences from XML
 * and sends each tap, by key, to a helper that logs an analytics event and starts an intent,
 * opening the premium screen instead when MyApplication.isPro is false. onCreatePreferences must
 * run first, since it sets firebaseAnalytics and dbHandler for the click handlers.
 */
package app.intro

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat

import app.backup.CsvBackup
import app.backup.DatabaseHelper
import app.backup.KeyboardSettings
import app.common.PremiumPlan
import app.common.ViewIds
import app.listeners.TryOutListener
import com.dralanor.lazyboard.Activities.PremiumActivity
import com.dralanor.lazyboard.Activities.WebActivty
import com.dralanor.lazyboard.CustomViews.CustomEditText
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import java.io.File
import java.io.IOException

@Suppress("DEPRECATION")
class SettingsHostFragment : Fragment(), TryOutListener {

    /**
     * Late-initialized in onCreateView, so the try-out methods and onKeyboardHidden must not run
     * before the view exists.
     */
    private lateinit var tryOutEditText: CustomEditText
    private lateinit var tryOutImageButton: FloatingActionButton
    /**
     * True while the test field is shown and the keyboard was raised for it; the button listener
     * uses it to choose between opening and closing.
     */
    private var tryOutActive = false

    /**
     * Returns true when any enabled input method comes from this app's package. The cast needs the
     * fragment to be attached, because activity is null otherwise and the cast to
     * InputMethodManager then throws.
     */
    private fun isInputMethodEnabled(context: Context): Boolean {
        val imeManager = activity?.applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val enabledInputMethodList = imeManager.enabledInputMethodList
        for (inputMethod in enabledInputMethodList) {
            if (inputMethod.packageName == context.packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Handles three cases. If the keyboard is not enabled, a dialog sends the user to the system
     * input settings. If it is enabled but not the default, the system picker opens. If it is the
     * default, the test field is shown with the keyboard.
     */
    private fun showTryOutKeyboard(manager: InputMethodManager) {
        val context = requireContext()

        if (!isInputMethodEnabled(context)) {
            // Show dialog to enable LazyBoard Keyboard settings
            val alertDialog = AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.change_settings))
                .setMessage(getString(R.string.try_out_lazyboard_keyboard_message_when_first_time))
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
                    startActivity(intent)
                }
                .create()
            alertDialog.show()
        } else {
            if (isDefaultInputMethodSet(context)) {
                tryOutEditText.visibility = View.VISIBLE
                tryOutEditText.requestFocus()
                // SHOW_FORCED keeps the keyboard up until it is hidden on purpose, which the
                // second tap of the button or onKeyboardHidden does.
                manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                tryOutImageButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_hide_24px))
                // Set only on this branch, so the dialog and picker paths leave the button in its
                // closed state and the next tap checks the setup again.
                tryOutActive = true
            } else {
                manager.showInputMethodPicker()
            }
        }
    }

    /**
     * The input method manager is looked up once here and shared by both branches of the listener.
     */
    private fun setupTryOutButton() {
        val manager = activity?.applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        tryOutImageButton.setOnClickListener {
            if (!tryOutActive) {
                showTryOutKeyboard(manager)
            } else {
                // Closing mirrors onKeyboardHidden, but also hides the soft input, because here
                // the keyboard is still up.
                tryOutEditText.visibility = View.GONE
                manager.hideSoftInputFromWindow(tryOutEditText.windowToken, 0)
                tryOutActive = false
                tryOutImageButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_black_24dp))
            }
        }
    }

    /**
     * The secure setting holds the current input method as a flattened component such as
     * "com.foo/.Ime"; unflattening gives package "com.foo", which is compared with this app's
     * package.
     */
    private fun isDefaultInputMethodSet(context: Context): Boolean {
        val currentInputMethod = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        val lazyBoardPackageName = context.packageName

        // An empty or missing setting means no default could be read, so it counts as not set.
        if (TextUtils.isEmpty(currentInputMethod)) {
            return false
        }

        // unflattenFromString returns null when the string has no slash, and the safe call then
        // makes the comparison false.
        val inputMethodComponent = ComponentName.unflattenFromString(currentInputMethod)
        return inputMethodComponent?.packageName == lazyBoardPackageName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The child transaction is committed here and runs later, once the layout that holds
        // R.id.settings has been inflated in onCreateView.
        super.onCreate(savedInstanceState)
        // Show the main settings fragment
        childFragmentManager.beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.settings_activity, container, false)
        tryOutEditText = view.findViewById(R.id.tryOutEditText)
        tryOutImageButton = view.findViewById(R.id.tryOutImageButton)
        // Registers this fragment so the edit text can report when the keyboard closes.
        tryOutEditText.setListener(this)
        setupTryOutButton()
        return view
    }

    /**
     * The preference screen. It listens for shared-preference changes to react to the theme
     * setting, and handles taps in onPreferenceTreeClick.
     */
    class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Created in onCreatePreferences only when a context is present; the export and share
         * helpers dereference it with !!.
         */
        private var dbHandler: DatabaseHelper? = null

        private lateinit var firebaseAnalytics: FirebaseAnalytics

        /**
         * Changes only the first child of the premium category, and only for pro users; otherwise
         * the titles from the XML stay. A plan other than the three listed keeps the summary from
         * the XML. It runs again in onResume, so the screen is refreshed after returning from the
         * premium activity.
         */
        private fun updatePremiumCategory() {
            val premium = MyApplication.Companion
            if (premium.isPro) {
                val premiumSettings = findPreference<PreferenceCategory>("unlock_premium")
                premiumSettings?.title = getString(R.string.lazyboard_premium)
                premiumSettings?.getPreference(0)?.title = getString(R.string.active)

                if(premium.premiumPlan == PremiumPlan.Monthly) {
                    premiumSettings?.getPreference(0)?.summary = getString(R.string.monthly_plan)
                } else if (premium.premiumPlan == PremiumPlan.Yearly) {
                    premiumSettings?.getPreference(0)?.summary = getString(R.string.yearly_plan)
                } else if (premium.premiumPlan == PremiumPlan.Pro) {
                    premiumSettings?.getPreference(0)?.summary = getString(R.string.lifetime_plan)
                }
            }
        }
        
        private fun sendFeedback() {
            // ACTION_SENDTO with a mailto URI limits the targets to apps that handle mail.
            val emailUri = Uri.fromParts("mailto", "feedback@app.example", null)

            val emailIntent = Intent(Intent.ACTION_SENDTO, emailUri).apply {
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_feedback))
            }
            
            // A null chooser title lets the system use its default heading.
            startActivity(Intent.createChooser(emailIntent, null))
        }

        private fun confirmDeleteAllKeys() {

            AlertDialog.Builder(requireContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(
                    getString(R.string.delete_all_keys)
                )
                .setMessage(getString(R.string.are_you_sure_want_to_delete_all_keys))
                .setPositiveButton(
                    getString(R.string.yes)
                ) { _, _ ->
                    val keyboardSettings = KeyboardSettings(requireContext())
                    // The phrase count is logged before deletion starts, so the event records the
                    // amount that is about to be removed.
                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "delete_all_keys_clicked",
                        hashMapOf("current_phrases_count" to MyApplication.phrasesCount.toString()))

                    // This scope is not tied to the fragment lifecycle, so the activity is taken
                    // now: the fragment may no longer be attached when the work finishes.
                    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                    val host = requireActivity()

                    // Show the progress bar
                    host.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE


                    // If dbHandler is null nothing is cleared, but the progress bar is still
                    // hidden afterwards.
                    scope.launch {
                        // Clear user data on a background thread
                        dbHandler?.clearUserData()

                        // Ensure UI updates happen on the main thread
                        host.runOnUiThread {
                            // Hide the ProgressBar, if it is still shown with the screen
                            host.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
                        }
                    }
                }
                .setNegativeButton(getString(R.string.no)) { dialogInterface, _ -> dialogInterface.dismiss() }
                .show()
        }

        /**
         * Non-pro users are sent to the premium screen. Otherwise the phrases are written as CSV,
         * and the returned path is shown in a snackbar. An empty path means the backup failed and
         * shows an error toast. The casts of context to Activity need the fragment to be attached
         * to an activity.
         */
        private fun exportPhrases(){
            if(!MyApplication.isPro) {
                val keyboardSettings = KeyboardSettings(requireContext())
                keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "get_premium_from_export_share", hashMapOf())
                openPremium()
                return
            }

            val fileBackup = CsvBackup().getBackupPath(requireContext(), dbHandler!!.readableDatabase)
            if(fileBackup.isNotEmpty()){
                val view: View = (context as Activity).findViewById(android.R.id.content)
                // The message is the "exported to" string followed straight by the file path.
                Snackbar.make(view, (context as Activity).getString(R.string.exported_to) + fileBackup, Snackbar.LENGTH_SHORT)
                    .show()
            }else
                Toast.makeText(context, (context as Activity).getString(R.string.there_is_an_error), Toast.LENGTH_SHORT).show()
        }

        /**
         * The OK button's listener is empty, so tapping it only closes the dialog.
         */
        private fun showImportHelp(){
            // Prepare a dialog for importing of phrases
            val alertDialog = AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.how_to_import_the_phrases))
                .setMessage(getString(R.string.we_are_assuming_you_exported_the_phrases_file_or_you_get_it_from_your_friend))
                .setPositiveButton(getString(R.string.ok)) { _, _ ->

                }
                .create()
            alertDialog.show()
        }

        private fun openPremium() {
            startActivity(Intent(activity, PremiumActivity::class.java))
        }

        private fun openTwitter() {
            var intent: Intent
            // getPackageInfo throws when the package is not installed. The catch then falls back
            // to opening the profile through a web URL.
            try {
                context?.packageManager?.getPackageInfo("com.twitter.android", 0)
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=exampleapp"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } catch (throwable: Exception) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/exampleapp"))
            }
            startActivity(intent)
        }

        private fun openWebPage(url: String) {
            // The title extra is always the privacy policy string, whatever url is passed.
            val intent = Intent(requireContext(), WebActivty::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", getString(R.string.privacy_policy))
            startActivity(intent)
        }

        private fun openPlayStore() {
            // The action string is the value of Intent.ACTION_VIEW, so any app that handles web
            // links can open the store page.
            startActivity(
                Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")
                )
            )
        }

        private fun shareApp() {
            // The share text is the localized message with the store link added to it.
            // startChooser makes the user pick a target each time.
            ShareCompat.IntentBuilder.from(activity as Activity)
                .setType("text/plain")
                .setChooserTitle(getString(R.string.share_app))
                .setText(getString(R.string.check_out_LazyBoard_i_use_it_to_boost_my_typing_speed) + " https://play.google.com/store/apps/details?id=com.example.app ")
                .startChooser()
        }

        /**
         * Sends the CSV at fileBackup as a content URI from FileProvider. The authority, package
         * name plus ".provider", must match a provider declared in the manifest, and the file must
         * lie under one of its configured paths, or getUriForFile throws IllegalArgumentException.
         */
        private fun sharePhrasesFile(fileBackup: String){
            // Each setFlags call replaces the flags set before it
            var intent = Intent(Intent.ACTION_SEND)
                .setType("text/*")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_lazyBoars_phrases))
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.to_import_azyboard_phrases_first_make_sure_you_downloaded_lazyboard) +
                        "\nhttps://play.google.com/store/apps/details?id=com.example.app\n" +
                        getString(R.string.then_click_on_the_file_and_select_lazyboard_to_import))
                .putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        requireContext(),
                        requireContext().packageName + ".provider", File(fileBackup)))

            startActivity(intent)
        }

        /**
         * Both branches are reached only by pro users; the check above returns first for everyone
         * else.
         */
        private fun sharePhrases(csv: Boolean) {
            if(!MyApplication.isPro){
                val keyboardSettings = KeyboardSettings(requireContext())
                keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "get_premium_from_export_share", hashMapOf())
                openPremium()
                return
            }

            // The backup is written to the app's own external files folder, which needs no
            // storage permission. true shares the CSV file through the send intent; false goes
            // through exportPhrases, which only reports the saved path.
                if(csv){
                    val fileBackup = CsvBackup().getBackupPath(requireContext(), dbHandler!!.readableDatabase)
                    // An empty path signals that the backup failed, as in exportPhrases.
                    if(fileBackup.isNotEmpty())
                        sharePhrasesFile(fileBackup)
                    else
                        Toast.makeText(context, (context as Activity).getString(R.string.there_is_an_error), Toast.LENGTH_SHORT).show()
                }else
                    exportPhrases()
        }

        /**
         * Copies the database file, under the same name, into the app's external files folder and
         * overwrites any earlier copy. Nothing happens when that folder is missing or unavailable.
         * An IOException shows its message in a toast.
         */
        fun copyDatabaseToExternal(context: Context) {
            val dbPath = context.getDatabasePath(dbHandler?.databaseName).path
            val externalDir = context.getExternalFilesDir(null)

            if (externalDir != null && externalDir.exists()) {
                val destPath = "${externalDir.path}/${dbHandler?.databaseName}"
                try {
                    File(dbPath).copyTo(File(destPath), overwrite = true)
                } catch (e: IOException) {
                    Toast.makeText(requireContext(),  e.message, Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            }
        }

        /**
         * Pairs with the registration in onCreatePreferences so the preferences stop calling this
         * fragment once it is destroyed.
         */
        override fun onDestroy() {
            super.onDestroy()
            preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }

        /**
         * Shares the copy made by copyDatabaseToExternal, so that copy must be made first. If the
         * copy does not exist, nothing happens and no message is shown.
         */
        fun shareDatabaseFile(context: Context) {
            val externalDir = context.getExternalFilesDir(null)

            if (externalDir != null && externalDir.exists()) {
                val destPath = "${externalDir.path}/${dbHandler?.databaseName}"

                if (File(destPath).exists()) {
                    val backupFileUri = FileProvider.getUriForFile(
                        context, context.packageName + ".provider", File(destPath)
                    )
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "application/octet-stream"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, backupFileUri)
                    // Without this grant the receiving app could not open the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    context.startActivity(Intent.createChooser(shareIntent, "Share Database File"))
                }
            }
        }

        override fun onResume() {
            super.onResume()
            updatePremiumCategory()
        }

        /**
         * The listener is registered before the context check, so theme changes are observed even
         * when the block below is skipped, while firebaseAnalytics would then stay uninitialized.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)

            // Register the listener for the preferences
            preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
            context?.let {
                firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
                dbHandler = DatabaseHelper(requireContext(), null)
                val lazyboardTitle = findPreference<PreferenceCategory>("lazyboardTitle")
                // The category title is the app name with a fixed build suffix.
                lazyboardTitle?.title = getString(R.string.lazyboard) + " 2.7(142)"
                updatePremiumCategory()
            }

        }

        /**
         * Reacts only to the "app_theme" key. All other keys, and a null key, are ignored.
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            if (key == "app_theme") {
                val keyboardSettings = KeyboardSettings(requireContext())
                keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "app_theme_settings", hashMapOf())
                KeyboardSettings(requireContext()).SettingsActions().applyAppTheme()
            }
        }

        /**
         * Returns true for each key it handles, so the library skips its default handling, such as
         * opening a fragment. Any other key returns false and keeps the default behavior.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            when (preference.key ?: "") {
                "share_phrases_with_friends" -> {
                    val keyboardSettings = KeyboardSettings(requireContext())

                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "share_phrases_android", hashMapOf())
                    // true selects sharing the CSV file; the premium check happens inside
                    // sharePhrases.
                    sharePhrases(true)
                    return true
                }
                "share_dp" -> {
                    if (MyApplication.isPro) {
                        val keyboardSettings = KeyboardSettings(requireContext())
                        keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "share_db_android", hashMapOf())
                        // The copy must come before the share, because shareDatabaseFile only
                        // sends a file that already exists in the external folder.
                        copyDatabaseToExternal(requireContext())
                        shareDatabaseFile(requireContext())
                    } else {
                        val keyboardSettings = KeyboardSettings(requireContext())
                        keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "get_premium_from_import", hashMapOf())
                        openPremium()
                    }
                    return true
                }


                "whats_new" -> {
                    val keyboardSettings = KeyboardSettings(requireContext())
                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "whats_new_android", hashMapOf())
                    val releaseNotesUri = Uri.parse("https://release-notes.example/release-notes")
                    startActivity(Intent(Intent.ACTION_VIEW, releaseNotesUri))
                    return true
                }
                "delete_all_keys" -> {
                    confirmDeleteAllKeys()
                    return true
                }
                "get_premium" -> {
                    val keyboardSettings = KeyboardSettings(requireContext())
                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "get_premium_from_settings", hashMapOf())
                    openPremium()
                    return true
                }
                "follow_lazyboard" -> {
                    val keyboardSettings = KeyboardSettings(requireContext())
                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "follow_twitter_lazyboard_android", hashMapOf())
                    openTwitter()
                    return true
                }
                "share_lazyboard" -> {
                    val keyboardSettings = KeyboardSettings(requireContext())
                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "share_app_android", hashMapOf())
                    shareApp()
                    return true
                }
                "privacy_policy" -> {
                    val keyboardSettings = KeyboardSettings(requireContext())
                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "privacy_policy_android", hashMapOf())
                    openWebPage("https://privacy.example/privacy-policy")
                    return true
                }
                "export_phrases" -> {
                    val keyboardSettings = KeyboardSettings(requireContext())

                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "export_phrases_android", hashMapOf())
                    exportPhrases()
                    return true
                }
                "rate_us" -> {
                    val keyboardSettings = KeyboardSettings(requireContext())
                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "rate_us_android", hashMapOf())
                    openPlayStore()
                    return true
                }
                "import_phrases" -> {
                    val keyboardSettings = KeyboardSettings(requireContext())
                    // This event is logged for every user, before the pro check; non-pro users
                    // also log the premium event.
                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "import_phrases_android", hashMapOf())
                    if (MyApplication.isPro) {
                        // Show help prompt when import button clicked
                        showImportHelp()
                    } else {
                        KeyboardSettings(requireContext()).SettingsActions().logEvent(firebaseAnalytics, "get_premium_from_import", hashMapOf())
                        openPremium()
                    }
                    return true
                }
                "feedback" -> {
                    val keyboardSettings = KeyboardSettings(requireContext())
                    keyboardSettings.SettingsActions().logEvent(firebaseAnalytics, "send_feedback_android", hashMapOf())
                    sendFeedback()
                    return true
                }
            }
            return false
        }

    }

    /**
     * Called by the edit text when the keyboard closes on its own. It resets the same state as the
     * button's close branch, so the next tap opens the test field again.
     */
    override fun onKeyboardHidden() {
        tryOutEditText.visibility = View.GONE
        tryOutActive = false
        tryOutImageButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_black_24dp))
    }
}
