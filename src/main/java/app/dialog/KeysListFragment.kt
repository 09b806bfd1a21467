/*
 * Shows the saved phrases and folders in a RecyclerView and turns taps, long presses, drags and
 * menu choices into database moves and list redraws. allPhrases holds the full list and
 * visiblePhrases the rows on screen. Adapter positions index visiblePhrases, so each path that
 * changes the rows hands the new list to keysAdapter.updateKeys together with the premium flag,
 * count and drag flag. The fragment has three modes: normal, selection (entered by long press,
 * left when nothing is selected) and drag (entered from the menu, left with the home button). Each
 * mode change calls invalidateOptionsMenu so that onCreateOptionsMenu inflates the matching menu.
 * onCreateView prepares the database and an empty adapter, onResume fills it, and a local
 * broadcast receiver registered in onCreate redraws rows until onDestroy.
 */
package app.dialog

import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.backup.DatabaseHelper
import app.backup.DragCallback
import app.backup.KeyboardSettings
import app.backup.SpecialFolders
import app.keylist.KeyListAdapter
import app.model.Folder
import app.model.PhraseItem
import app.model.SavedItem
import app.res.ViewIds
import com.dralanor.lazyboard.Activities.SelectFolderActivity
import com.dralanor.lazyboard.MyApplication
import com.dralanor.lazyboard.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

/**
 * The adapter is built with this fragment passed for both listener arguments, so row clicks, drag
 * starts and order changes come back into the overrides below.
 */
class KeysListFragment : Fragment(), KeyActionListener, DragListener {
    private lateinit var recyclerView: RecyclerView
    /**
     * Created in onCreateView; its selected positions are indexes into visiblePhrases, not
     * allPhrases.
     */
    lateinit var keysAdapter: KeyListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Shown in place of the RecyclerView when allPhrases is empty.
     */
    private lateinit var emptySateLayout: LinearLayoutCompat
    /**
     * Together with dragMode, decides which menu onCreateOptionsMenu inflates and whether a row
     * tap selects, opens or does nothing; selection mode wins if both are set.
     */
    private var selectionMode = false
    private var dragMode = false
    lateinit var dbHandler: DatabaseHelper
    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * The unfiltered list; only this class can reassign it, though its contents can still be
     * changed through the reference.
     */
    var allPhrases: MutableList<PhraseItem> = ArrayList()
        private set
    /**
     * Either the same list object as allPhrases, after one of the plain assignments below, or a
     * fresh list built by filterPhrases.
     */
    var visiblePhrases: MutableList<PhraseItem> = ArrayList()
    val fixedPhrases: MutableList<PhraseItem> = ArrayList()
    private var moveMenuItem: MenuItem? = null
    var foldersCount = 0
    /**
     * Attached in onCreateView; until then onDragStart does nothing because of the safe call.
     */
    private var itemTouchHelper: ItemTouchHelper? = null
    var clipboardManager: ClipboardManager? = null
        private set
    private lateinit var searchView: SearchView
    /**
     * Created in onCreate and unregistered in onDestroy, so both methods must run on the same
     * instance in that order.
     */
    private lateinit var messageReceiver: BroadcastReceiver

    /**
     * Any kind other than Phrase is sent as a folder id. Example: rows [phrase a, folder b, phrase
     * c] with {1, 2} selected send phrases [c] and folders [b]. Request code 0 is what
     * onActivityResult checks for.
     */
    private fun startFolderSelection(): Boolean {
        val intent = Intent(activity, SelectFolderActivity::class.java)
        val phrases = ArrayList<String>()
        val folders = ArrayList<String>()

        // Selected positions are used as indexes into visiblePhrases. Positions past its end are
        // skipped, so an index left over after the list shrank cannot throw.
        for (position in keysAdapter.getSelectedItems()) {
            if (position >= visiblePhrases.size) continue
            if (visiblePhrases[position].kind == PhraseItem.Kind.Phrase)
                phrases.add(visiblePhrases[position].id)
            else
                folders.add(visiblePhrases[position].id)
        }

        intent.putStringArrayListExtra("phrases", phrases)
        intent.putStringArrayListExtra("folders", folders)
        startActivityForResult(intent, 0)
        return true
    }

    /**
     * Reapplies any search text still in the SearchView, so a reload keeps the filter. The
     * isInitialized check covers calls made before the normal-mode menu has created searchView.
     */
    private fun updateListVisibility() {
        if (this::searchView.isInitialized && searchView.query.toString().isNotEmpty()) {
            filterPhrases(searchView.query.toString())
        } else {
            visiblePhrases = allPhrases
        }

        // Tests allPhrases rather than visiblePhrases, so a search with no matches keeps the list
        // visible, while an empty database shows the empty-state layout.
        if (allPhrases.isEmpty()) {
            emptySateLayout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            refreshAdapter(MyApplication.isPro)
            emptySateLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * The action bar title shows the count, e.g. three selected rows show "3". Removing the last
     * selected row leaves selection mode instead of showing "0".
     */
    private fun toggleSelection(position: Int) {
        keysAdapter.toggleSelection(position)

        val size = keysAdapter.selectedItemCount

        if (size == 0) {
            exitSelectionMode()
        } else {
            (activity as AppCompatActivity).supportActionBar!!.title = size.toString()
        }
    }

    /**
     * isPremiumLimitReached returns true while adding is allowed, so true opens the adding popup,
     * and false logs the current count and opens the premium screen.
     */
    private fun setupAddButton(view: View) {
        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            if (isPremiumLimitReached()) {
                showAddingPopup(it)
            } else {
                KeyboardSettings(requireContext()).SettingsActions().logEvent(
                    firebaseAnalytics,
                    "show_premium_from_add_action",
                    hashMapOf("phrases_count" to MyApplication.phrasesCount.toString())
                )
                openPremium()
            }
        }
    }

    /**
     * The trash folder item is built in memory from its id, icon and title rather than read from
     * the database.
     */
    private fun setupTrashButton(view: View) {
        view.findViewById<FloatingActionButton>(R.id.trashFAB).setOnClickListener { _ ->
            val item = PhraseItem()
            item.id = SpecialFolders.trashFolderId(requireContext())
            item.icon = "\uD83D\uDDD1\uFE0F"
            item.title = getString(R.string.trash)

            openFolder(item)
        }
    }

    /**
     * Nothing is removed from the database here: phrases go through movePhrase and the three
     * folder-like kinds through moveFolder, both into the trash folder.
     */
    private fun deleteSelectedItems() {
        // Runs before exitSelectionMode, because that clears the selected positions and resets
        // visiblePhrases.
        for (position in keysAdapter.getSelectedItems()) {
            val item = visiblePhrases[position]
            if (item.kind != PhraseItem.Kind.Folder
                && item.kind != PhraseItem.Kind.RandomPhrase
                && item.kind != PhraseItem.Kind.MediaFolder
            ) {
                dbHandler.movePhrase(item.id, SpecialFolders.trashFolderId(requireContext()))
            } else {
                dbHandler.moveFolder(item.id, SpecialFolders.trashFolderId(requireContext()))
            }
        }

        exitSelectionMode()
        keysAdapter.clearSelection()
        refreshKeysList()
        // Assigned again after refreshKeysList, so visiblePhrases refers to whatever allPhrases
        // holds after that call; any search filter is dropped from the rows.
        visiblePhrases = allPhrases
        keysAdapter.updateKeys(
            visiblePhrases,
            MyApplication.isPro,
            MyApplication.phrasesCount,
            false
        )
    }

    /**
     * Matching ignores case, uses the default locale and checks title or text. An empty query
     * matches every item, because every string contains the empty string.
     */
    private fun filterPhrases(query: String) {

        // A new list, so filtering never changes allPhrases. Example: the query "Tea" keeps an
        // item titled "Green tea" because both sides are lowercased.
        visiblePhrases = ArrayList()
        for (p in allPhrases) {
            if (p.title.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
                || p.text.lowercase(Locale.getDefault())
                    .contains(query.lowercase(Locale.getDefault()))
            ) visiblePhrases.add(p)
        }

        // Both branches give the adapter the same list; an empty result also shows a toast.
        if (visiblePhrases.isEmpty()) {
            keysAdapter.updateKeys(visiblePhrases, MyApplication.isPro, MyApplication.phrasesCount, false)
            Toast.makeText(requireContext(), "No Data Found..", Toast.LENGTH_SHORT).show()
        } else {
            keysAdapter.updateKeys(
                visiblePhrases,
                MyApplication.isPro,
                MyApplication.phrasesCount,
                false
            )
        }
    }

    /**
     * Also clears dragMode, which is why the home button uses it to leave either mode. It must run
     * while the fragment's view exists, because the buttons are looked up through findCachedView
     * and cast to a non-null type.
     */
    private fun exitSelectionMode() {
        dragMode = false
        selectionMode = false
        (findCachedView(ViewIds.fab) as FloatingActionButton).show()
        (findCachedView(ViewIds.trashFAB) as FloatingActionButton).show()

        // Shows the full list again, and invalidateOptionsMenu makes onCreateOptionsMenu inflate
        // the normal menu.
        visiblePhrases = allPhrases
        keysAdapter.clearSelection()
        keysAdapter.updateKeys(
            visiblePhrases,
            MyApplication.isPro,
            MyApplication.phrasesCount,
            dragMode
        )
        activity?.invalidateOptionsMenu()
    }

    /**
     * Called by the adapter when a row's drag handle is touched, so a drag starts without a long
     * press.
     */
    override fun onDragStart(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper?.startDrag(viewHolder)
    }

    /**
     * Only request code 0 from startFolderSelection is handled. The list changes only when the
     * result carries folder_selected set to true; backing out of the picker keeps the selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 0) {
            if (data != null && data.hasExtra("folder_selected") && data.getBooleanExtra(
                    "folder_selected",
                    false
                )
            ) {
                exitSelectionMode()
                reloadPhrases()
            }
        }
    }

    /**
     * updateListVisibility runs after refreshKeysList, so the filter, the empty state and the
     * adapter reflect what that call left in allPhrases.
     */
    fun reloadPhrases() {
        refreshKeysList()
        updateListVisibility()
    }

    /**
     * The receiver is registered here rather than in onCreateView, so it lives through view
     * re-creation until onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true) // needed to display menu items

        // register re-draw adapter items
        messageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshAdapter(MyApplication.isPro)
            }
        }

        // Any local broadcast of "notify_keys_adapter" redraws the list with the current unlocked
        // state, until onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            messageReceiver,
            IntentFilter("notify_keys_adapter")
        )
    }

    /**
     * Runs again after each invalidateOptionsMenu call, so the menu always follows the current
     * mode flags.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // when normal list and item selected
        if (selectionMode) {
            inflater.inflate(R.menu.selected_menu, menu)
            moveMenuItem = menu.findItem(R.id.menu_move)
            // Select all is the folder screen's; the keys list has no such action.
            menu.findItem(R.id.select_all)?.isVisible = false
        } else if (!dragMode) { // when normal list and no item was selected
            inflater.inflate(R.menu.drag_drop_menu, menu)

            // set title to the keys screen name
            val actionBar = (activity as AppCompatActivity).supportActionBar!!
            actionBar.title = getString(R.string.keys)
            actionBar.setDisplayHomeAsUpEnabled(false)

            // searchView is replaced each time the normal menu is inflated, which is why
            // updateListVisibility reads it through the isInitialized check.
            val keysSearchMenuItem = menu.findItem(R.id.menu_search)

            (keysSearchMenuItem.actionView as SearchView).also { searchView = it }
                .apply {
                    // The object implements both the androidx and the platform listener
                    // interfaces; the androidx SearchView calls it through the androidx one.
                    setOnQueryTextListener(object : SearchView.OnQueryTextListener,
                        android.widget.SearchView.OnQueryTextListener {
                        override fun onQueryTextChange(msg: String): Boolean {
                            // Entering selection mode rebuilds the menu, whose collapsing search
                            // sends an empty query; the selection keeps indexing the shown rows.
                            if (!selectionMode) filterPhrases(msg)
                            // Returning false leaves the SearchView's default handling in place.
                            return false
                        }

                        override fun onQueryTextSubmit(query: String?): Boolean {
                            return false
                        }
                    })

                    setOnCloseListener(object : SearchView.OnCloseListener,
                        android.widget.SearchView.OnCloseListener {
                        // Restores the full list with the current drag flag. Returning true tells
                        // the SearchView that the listener has handled closing, so its default
                        // clearing and collapsing are skipped.
                        override fun onClose(): Boolean {
                            KeyboardSettings(requireContext()).SettingsActions().logEvent(
                                firebaseAnalytics,
                                "search_closed_in_keys_list",
                                hashMapOf()
                            )

                            visiblePhrases = allPhrases
                            keysAdapter.updateKeys(
                                visiblePhrases,
                                MyApplication.isPro,
                                MyApplication.phrasesCount,
                                dragMode
                            )

                            return true
                        }
                    })
                }

        } else {
            // drag mode: show the back button
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(
                true
            )
        }
    }

    /**
     * Database preparation and seeding finish before any view is set up. The adapter starts with
     * an empty list; onResume fills it through reloadPhrases, because it runs after this method.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.app_bar_keys_list, container, false)

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        clipboardManager =
            activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        /* Init DB */
        dbHandler = DatabaseHelper(requireContext(), null)
        dbHandler.ensureParentFolderColumn()
        removeOldMediaItems()
        addTrashFolderIfNeeded()
        addClipboardFolderIfNeeded()
        addTemplatePhrasesOnFirstOpen()

        // when no phrases
        emptySateLayout = view.findViewById(R.id.emptyStateLayout)
        recyclerView = view.findViewById(R.id.my_recycler_view)

        setupAddButton(view)
        setupTrashButton(view)
        viewManager = LinearLayoutManager(activity)

        keysAdapter =
            KeyListAdapter(ArrayList(), MyApplication.isPro, MyApplication.phrasesCount, false, this, this)

        // DragCallback wraps the adapter; the ItemTouchHelper attached below turns touch gestures
        // on the RecyclerView into row moves.
        val callback: ItemTouchHelper.Callback = DragCallback(keysAdapter)
        recyclerView.apply {
            adapter = keysAdapter
            layoutManager = viewManager
        }

        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper!!.attachToRecyclerView(recyclerView)

        recyclerView.itemAnimator = DefaultItemAnimator()

        return view
    }

    /**
     * Writes the flag into MyApplication.isPro before redrawing, so the later updateKeys calls in
     * this class, which read that global, agree with it.
     */
    fun refreshAdapter(isUnlocked: Boolean) {
        MyApplication.isPro = isUnlocked
        keysAdapter.updateKeys(visiblePhrases, isUnlocked, MyApplication.phrasesCount, dragMode)
    }

    /**
     * Cached views belong to the destroyed view; clearing them keeps findCachedView from returning
     * them for a new one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(messageReceiver)
    }

    /**
     * Each branch returns true once it has handled the item; unknown ids fall through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_move -> {
                startFolderSelection()
            }

            // Only logs the event; expanding the search field is left to the SearchView's action
            // view.
            R.id.menu_search -> {
                KeyboardSettings(requireContext()).SettingsActions().logEvent(
                    firebaseAnalytics,
                    "search_in_keys_list",
                    hashMapOf()
                )
                true
            }

            // Hides both buttons and rebuilds the menu, which then takes the drag branch of
            // onCreateOptionsMenu and shows the back arrow.
            R.id.menu_drag -> {
                dragMode = true
                keysAdapter.updateKeys(
                    visiblePhrases,
                    MyApplication.isPro,
                    MyApplication.phrasesCount,
                    dragMode
                )
                (findCachedView(ViewIds.fab) as FloatingActionButton).hide()
                (findCachedView(ViewIds.trashFAB) as FloatingActionButton).hide()
                activity?.invalidateOptionsMenu()

                return true
            }

            // Asks for confirmation first; the same message text is also logged as an event
            // parameter when the user agrees.
            R.id.menu_remove -> {
                val message = buildMoveToTrashMessage()

                val builder = AlertDialog.Builder(requireContext())
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                builder.setMessage(message)

                builder.setPositiveButton(
                    getString(R.string.yes)
                ) { _, _ ->
                    KeyboardSettings(requireContext()).SettingsActions().logEvent(
                        firebaseAnalytics,
                        "delete_selected_phrases",
                        hashMapOf("selected_phrases" to message)
                    )

                    deleteSelectedItems()

                    // Checked here because deleteSelectedItems only updates the adapter and not
                    // the empty-state layout.
                    if (allPhrases.isEmpty()) {
                        emptySateLayout.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }

                builder.setNegativeButton(
                    getString(R.string.no)
                ) { dialog, _ ->
                    dialog.dismiss()
                }

                builder.show()
                true
            }
            // home press
            android.R.id.home -> {
                keysAdapter.clearSelection()
                exitSelectionMode()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The reload is skipped in selection mode, because it may reassign visiblePhrases while the
     * selected positions still index the current rows.
     */
    override fun onResume() {
        super.onResume()

        saveClipboardPhrases()
        handleIncomingIntent()

        if (!selectionMode) reloadPhrases()

        setAnalyticsUserProperties()
    }

    /**
     * Taps are ignored in drag mode and for positions past the end of visiblePhrases.
     */
    override fun onItemClick(position: Int) {
        if (dragMode || position >= visiblePhrases.size) return

        val item = visiblePhrases[position]

        // In selection mode the clipboard folder cannot be selected, which matches the rule in
        // onItemLongClick; otherwise a tap opens the item.
        if (selectionMode) {
            if (
                item.id == SpecialFolders.clipboardFolderId(requireContext())
                && item.kind == PhraseItem.Kind.Folder
            ) return

            toggleSelection(position)
        } else {
            openKey(item)
        }
    }

    override fun onFirstButtonClick(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Phrase items are stored as Folder rows, field by field, and every other kind as a SavedItem.
     * The rows are updated in place, so a drag keeps the new order (timestamps) after a reload.
     */
    override fun onKeysChanged(phrases: List<PhraseItem>) {
        for (p in phrases) {
            if (p.kind == PhraseItem.Kind.Phrase) {
                val folder = Folder()
                folder.color = p.color
                folder.title = p.title
                folder.text = p.text
                folder.createdDate = p.createdDate
                folder.id = p.id
                dbHandler.updatePhrase(folder, p.parentFolderId)
            } else {
                val item = SavedItem()
                item.icon = p.icon
                // For non-phrase rows the item's id is stored as the folder id of the SavedItem.
                item.folderId = p.id
                item.createdDate = p.createdDate
                item.title = p.title
                item.phraseCount = p.phraseCount
                item.pasteInOrder = p.pasteInOrder
                dbHandler.updateFolder(item)
            }
        }
    }

    /**
     * && binds tighter than ||, so this returns for an out-of-range position, or for a row that is
     * both the clipboard folder id and of Folder kind. A clipboard id with another kind can still
     * be selected.
     */
    override fun onItemLongClick(position: Int) {
        if (position >= visiblePhrases.size
            || visiblePhrases[position].id == SpecialFolders.clipboardFolderId(requireContext())
            && visiblePhrases[position].kind == PhraseItem.Kind.Folder
        ) return

        // Only the first long press enters selection mode; later long presses just toggle their
        // row.
        if (!selectionMode) { // enter selection mode and hide the buttons
            KeyboardSettings(requireContext()).SettingsActions().logEvent(
                firebaseAnalytics,
                "on_long_click_to_delete",
                hashMapOf("current_phrases_count" to MyApplication.phrasesCount.toString())
            )

            selectionMode = true

            (findCachedView(ViewIds.fab) as FloatingActionButton).hide()
            (findCachedView(ViewIds.trashFAB) as FloatingActionButton).hide()
            activity?.invalidateOptionsMenu()
        }

        toggleSelection(position)
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Checks the map first, then the current view. Only non-null results are stored, so a miss is
     * looked up again on the next call, and null comes back whenever the fragment has no view.
     */
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View>(id)?.also {
            viewCache[id] = it
        }
    }

    /**
     * Reloads MyApplication.phrasesCount from the database on every call. It returns false only
     * for non-premium users with 8 or more phrases and photos: 7 gives true, 8 gives false, and
     * premium users get true at any count.
     */
    fun isPremiumLimitReached(): Boolean {
        MyApplication.phrasesCount = dbHandler.getPhraseAndPhotoCount()

        if (!MyApplication.isPro && MyApplication.phrasesCount >= 8) {
            return false
        }

        return true
    }

    /**
     * Called from the premium row in the list; it logs a separate event from the one the add
     * button logs before opening the same premium screen.
     */
    override fun onUpgradeClick() {
        KeyboardSettings(requireContext()).SettingsActions().logEvent(
            firebaseAnalytics,
            "show_premium_from_premium_row",
            hashMapOf()
        )

        openPremium()
    }

    override fun onSecondButtonClick(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Keyed by view id. It is initialised when the fragment is constructed, so it is ready before
     * any method that uses it runs, even though it is declared last.
     */
    private val viewCache = mutableMapOf<Int, View?>()
}
