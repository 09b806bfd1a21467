/*
 * Feeds a RecyclerView with PhraseItem rows and, for users who have not purchased, one trailing
 * upgrade row. getItemViewType picks one of three row kinds, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder hands each row to KeyViewHolder. KeyViewHolder fills in
 * the text, icons and counts and wires its buttons and row clicks back to the shared
 * KeyActionListener. updateKeys replaces the list, purchase flag, limit and select mode together
 * and then redraws every row. Drag reordering goes through moveItem, which swaps adjacent items
 * while each slot keeps its createdDate, and reports every swapped pair to the listener.
 */
package app.keylist

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.backup.DragCallback
import app.backup.SpecialFolders
import app.backup.inflateView
import app.dialog.DragListener
import app.dialog.KeyActionListener
import app.model.PhraseItem
import app.ui.ViewIds
import com.dralanor.lazyboard.Adapters.SelectableAdapter
import com.dralanor.lazyboard.R
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * Rows are indexed by position into keys. When the upgrade row is present it sits at index
 * keys.size, one past the end of the list, so any code that reads keys by position must check the
 * position first.
 */
class KeyListAdapter(
    private var keys: List<PhraseItem>,
    private var purchased: Boolean,
    private var limit: Int,
    private var selectMode: Boolean,
    private val listener: KeyActionListener,
    private val startDragListener: DragListener
) : SelectableAdapter<KeyListAdapter.KeyViewHolder>(), DragCallback.ItemTouchAdapter {
    /**
     * These are the view type codes returned by getItemViewType and read back in
     * onCreateViewHolder. Any value other than typeUpgrade or typePhoto gets the plain key row
     * layout.
     */
    private var typeUpgrade = 0
    private val typeKey = 1
    private val typePhoto = 2

    // One extra row for the upgrade prompt once the free limit is reached
    override fun getItemCount(): Int =
        if (!purchased && limit >= 8) keys.size + 1 else keys.size

    /**
     * Position keys.size is the upgrade row when not purchased. Example: with 3 keys and not
     * purchased, position 3 gives typeUpgrade, and position 1 holding a PHOTO item gives
     * typePhoto.
     */
    override fun getItemViewType(position: Int): Int {
        if (!purchased && position == keys.size) return typeUpgrade
        return if (keys[position].kind == PhraseItem.Kind.PHOTO) typePhoto else typeKey
    }

    /**
     * The position < keys.size check keeps keys from being read at the upgrade slot. Each row's
     * selected state comes from isSelected in the base adapter.
     */
    override fun onBindViewHolder(holder: KeyViewHolder, position: Int) {
        if (getItemViewType(position) == typeUpgrade) {
            holder.bindUpgrade(listener)
        } else if (position < keys.size) {
            holder.bind(keys[position], listener, selectMode, startDragListener, isSelected(position))
        }
    }

    /**
     * The key row layout is inflated first and then replaced for upgrade or photo types, so those
     * two types inflate two layouts each.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyViewHolder {
        var view = parent.inflateView(R.layout.key_list_row, false)
        if (viewType == typeUpgrade) view = parent.inflateView(R.layout.upgrade_row, false)
        if (viewType == typePhoto) view = parent.inflateView(R.layout.photo_list_row, false)
        return KeyViewHolder(view)
    }

    /**
     * notifyDataSetChanged rebinds every row, so a change to the purchase flag or the limit also
     * adds or drops the upgrade row at once.
     */
    fun updateKeys(newKeys: List<PhraseItem>, purchased: Boolean, limit: Int, selectModeOn: Boolean) {
        selectMode = selectModeOn
        this.purchased = purchased
        keys = newKeys
        this.limit = limit
        notifyDataSetChanged()
    }

    /**
     * A null holder, or a layout without a handle view, leaves everything unchanged because of the
     * null-safe calls.
     */
    override fun hideHandle(holder: KeyViewHolder?) {
        holder?.getItemView()?.findViewById<View>(ViewIds.handle)?.visibility = View.INVISIBLE
    }

    override fun showHandle(holder: KeyViewHolder?) {
        holder?.getItemView()?.findViewById<View>(ViewIds.handle)?.visibility = View.VISIBLE
    }

    /**
     * A drop on or past keys.size, which is the upgrade row, is ignored.
     */
    override fun moveItem(from: Int, to: Int) {
        if (to >= keys.size) return
        val fromKey = keys[from]; val toKey = keys[to]
        // Only folder-to-folder or phrase-to-phrase moves go through. Any other pairing, such as
        // one with a photo or a media folder, returns without moving anything. Only the two end
        // items are checked, not the items between them.
        val bothFolders = fromKey.kind == PhraseItem.Kind.Folder && toKey.kind == PhraseItem.Kind.Folder
        val bothPhrases = fromKey.kind == PhraseItem.Kind.Phrase && toKey.kind == PhraseItem.Kind.Phrase
        if (!bothFolders && !bothPhrases) return

        // The item bubbles one slot per step. Each step swaps createdDate before the items, so every
        // slot keeps its createdDate value. Example: [A(1), B(2)] becomes [B(1), A(2)].
        if (from < to) {
            // Moving down, the item at i moves to i+1 on each step. Example: moving from 0 to 2
            // swaps slots 0 and 1, then slots 1 and 2.
            for (i in from until to) {
                val nextLang = keys[i + 1].createdDate; keys[i + 1].createdDate = keys[i].createdDate; keys[i].createdDate = nextLang
                // This fires once per step with the pair just swapped.
                listener.onKeysChanged(listOf(keys[i], keys[i + 1]))
                Collections.swap(keys, i, i + 1)
            }
        } else if (to + 1 <= from) {
            // Moving up mirrors the loop above: it walks from `from` down to to+1 and swaps with
            // the previous slot each time. When from equals to, neither loop runs, but a move is
            // still notified.
            for (i in from downTo to + 1) {
                val prevLang = keys[i - 1].createdDate; keys[i - 1].createdDate = keys[i].createdDate; keys[i].createdDate = prevLang
                // The pair is reported after the dates swap but before the items swap, so each
                // item already carries the createdDate of the slot it is moving into.
                listener.onKeysChanged(listOf(keys[i - 1], keys[i]))
                Collections.swap(keys, i, i - 1)
            }
        }
        // A single notifyItemMoved covers all the steps, because the list now matches one move
        // from `from` to `to`.
        notifyItemMoved(from, to)
    }

    /**
     * Holds the bound item and listeners for one row. The same holder class serves key, photo and
     * upgrade rows, and clicks or long clicks on the whole row reach the listener by
     * adapterPosition.
     */
    class KeyViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnLongClickListener {
        private lateinit var key: PhraseItem
        private var listener: KeyActionListener? = null
        private lateinit var dragListener: DragListener

        /**
         * Whole-row click handlers are set once per holder here, while the button and handle
         * listeners in bindControls are set again on every bind.
         */
        init {
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)
        }

        /**
         * In select mode the reorder handle shows and the status icon hides. Otherwise the status
         * icon shows, except for items whose parent is the trash folder. The button lambdas read
         * adapterPosition when clicked, so they follow the row after it moves.
         */
        private fun bindControls(selectMode: Boolean, key: PhraseItem, listener: KeyActionListener, dragListener: DragListener) {
            if (selectMode) {
                itemView.findViewById<AppCompatImageView>(ViewIds.reorderHandle).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(ViewIds.statusIcon).visibility = View.GONE
            } else {
                itemView.findViewById<AppCompatImageView>(ViewIds.reorderHandle).visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(ViewIds.statusIcon).visibility =
                    if (key.parentFolderId == SpecialFolders.trashFolderId(itemView.context)) View.GONE else View.VISIBLE
            }
            itemView.findViewById<AppCompatImageView>(ViewIds.firstButton).setOnClickListener {
                listener.onFirstButtonClick(adapterPosition)
            }
            itemView.findViewById<AppCompatImageView>(ViewIds.secondButton).setOnClickListener {
                listener.onSecondButtonClick(adapterPosition)
            }
            // Only ACTION_DOWN starts a drag through dragListener. Returning false leaves the
            // touch unconsumed.
            itemView.findViewById<AppCompatImageView>(ViewIds.reorderHandle).setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) dragListener.onDragStart(this)
                false
            }
        }

        /**
         * Returns an empty string for zero. In Arabic, counts of 1 and 2 get fixed strings; every
         * other case is the number plus the plural folders string. The English singular form
         * starts with a space.
         */
        private fun folderCountText(n: Int): String {
            val isAr = Locale.getDefault().language == "ar"
            var content = ""
            if (n == 0) return content
            if (n == 1) {
                content = if (isAr) "مجلد واحد." else " $n ${itemView.context.getString(R.string.folder)}"
            } else if (n == 2) {
                content = if (isAr) "مجلدان." else "$n ${itemView.context.getString(R.string.folders)}"
            } else {
                content = "$n ${itemView.context.getString(R.string.folders)}"
            }
            return content
        }

        /**
         * The strings use phraseCount and subfolderCount. Arabic gets
         * its own strings for counts of 1 and 2. Any case not returned above falls through to the
         * general forms below. Example: 5 phrases, 0 folders give "<contains> 5 <phrases>".
         */
        private fun summaryText(key: PhraseItem, isAr: Boolean): String {
            // Example: phraseCount 2 with subfolderCount 3 matches no return here, so the first
            // general branch below builds contains, 2, phrases, & and then folderCountText(3).
            when (key.phraseCount) {
                0 -> {
                    if (key.subfolderCount == 0) return itemView.context.getString(R.string.dont_contain_any_phrase_yet)
                    if (key.subfolderCount == 1) return if (isAr) "يحتوي على مجلد واحد." else "${itemView.context.getString(R.string.contains)} ${key.subfolderCount} ${itemView.context.getString(R.string.folder)}"
                    if (key.subfolderCount == 2) return if (isAr) "يحتوي على مجلدان." else "${itemView.context.getString(R.string.contains)} ${key.subfolderCount} ${itemView.context.getString(R.string.folders)}"
                }
                1 -> {
                    if (key.subfolderCount == 0) return if (isAr) "يحتوي على عبارة واحدة." else "${itemView.context.getString(R.string.contains)} ${key.phraseCount} ${itemView.context.getString(R.string.phrase)}"
                    if (key.subfolderCount == 1) return if (isAr) "يحتوي على عبارة واحدة ومجلد واحد." else "${itemView.context.getString(R.string.contains)} ${key.phraseCount} ${itemView.context.getString(R.string.phrase)} & ${key.subfolderCount} ${itemView.context.getString(R.string.folder)}"
                    if (key.subfolderCount == 2) return if (isAr) "يحتوي على عبارة واحدة ومجلدان." else "${itemView.context.getString(R.string.contains)} ${key.phraseCount} ${itemView.context.getString(R.string.phrase)} & ${key.subfolderCount} ${itemView.context.getString(R.string.folders)}"
                }
                2 -> {
                    if (key.subfolderCount == 0) return if (isAr) "يحتوي على عباراتان." else "${itemView.context.getString(R.string.contains)} ${key.phraseCount} ${itemView.context.getString(R.string.phrases)}"
                    if (key.subfolderCount == 1) return if (isAr) "يحتوي على عباراتان ومجلد." else "${itemView.context.getString(R.string.contains)} ${key.phraseCount} ${itemView.context.getString(R.string.phrases)} & ${key.subfolderCount} ${itemView.context.getString(R.string.folder)}"
                    if (key.subfolderCount == 2 && isAr) return "يحتوي على عباراتان ومجلدان."
                }
            }
            // Folder counts go through folderCountText, so the Arabic forms for 1 and 2 folders
            // can also appear inside these general strings.
            return when {
                key.subfolderCount > 0 && key.phraseCount > 0 -> "${itemView.context.getString(R.string.contains)} ${key.phraseCount} ${itemView.context.getString(R.string.phrases)} & ${folderCountText(key.subfolderCount)}"
                key.subfolderCount > 0 -> "${itemView.context.getString(R.string.contains)} ${folderCountText(key.subfolderCount)}"
                else -> "${itemView.context.getString(R.string.contains)} ${key.phraseCount} ${itemView.context.getString(R.string.phrases)}"
            }
        }

        /**
         * Items in the trash folder show both action buttons and their separator and hide the
         * status icon. For non-photo rows, bindControls then sets the status icon visibility
         * again.
         */
        private fun bindKey(key: PhraseItem, selected: Boolean) {
            if (key.parentFolderId == SpecialFolders.trashFolderId(itemView.context)) {
                itemView.findViewById<AppCompatImageView>(ViewIds.firstButton).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(ViewIds.secondButton).visibility = View.VISIBLE
                itemView.findViewById<View>(ViewIds.buttonSeparator).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(ViewIds.statusIcon).visibility = View.GONE
            }
            val isAr = Locale.getDefault().language == "ar"
            // There are three branches: photo rows, folder-like rows (Folder, MediaFolder and
            // RandomPhrase), and every other kind shown as a plain phrase.
            if (key.kind == PhraseItem.Kind.PHOTO) {
                // text holds the image file path. decodeFile returns null when it cannot decode,
                // and a null bitmap clears the image.
                val bitmap = BitmapFactory.decodeFile(key.text)
                // An empty title or path is shown as "--".
                itemView.findViewById<TextView>(ViewIds.photoTitle).text = if (key.title.isEmpty()) "--" else key.title
                itemView.findViewById<TextView>(ViewIds.photoPath).text = if (key.text.isEmpty()) "--" else key.text
                itemView.findViewById<AppCompatImageView>(ViewIds.photoImage).setImageBitmap(bitmap)
                itemView.findViewById<View>(ViewIds.photoSelectedIndicator).visibility = if (selected) View.VISIBLE else View.INVISIBLE
            } else if (key.kind == PhraseItem.Kind.Folder || key.kind == PhraseItem.Kind.MediaFolder || key.kind == PhraseItem.Kind.RandomPhrase) {
                bindFolderDetails(key, isAr)
                // "-2" marks the entry used to create a new folder
                if (key.id == "-2") itemView.findViewById<AppCompatTextView>(ViewIds.keySubtitle).text = itemView.context.getString(R.string.create_a_new_folder)
                itemView.findViewById<AppCompatImageView>(ViewIds.keyIcon).setImageResource(R.drawable.ic_folder)
            } else {
                itemView.findViewById<AppCompatTextView>(ViewIds.keyTitle).text = key.title
                // "-200" marks a date phrase whose hint is the date format pattern
                itemView.findViewById<TextView>(ViewIds.keySubtitle).text =
                    if (key.color == "-200") (if (isAr) "مثل: " else "e.g. ") + DateFormat.format(key.text, Date()).toString() else key.text
                itemView.findViewById<AppCompatImageView>(ViewIds.keyIcon).setImageResource(R.drawable.ic_keyboard)
            }
            // The handle view is looked up with a null-safe call and is shown only on selected
            // rows.
            val handle = itemView.findViewById<View>(ViewIds.handle)
            handle?.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }

        private fun bindFolderDetails(key: PhraseItem, isAr: Boolean) {
            // The title line joins the icon and the title with a space.
            itemView.findViewById<AppCompatTextView>(ViewIds.keyTitle).text = "${key.icon} ${key.title}"
            // Folders with this icon marker count photos in key.photoCount instead of phrases and
            // folders.
            if (key.icon == "\uD83C\uDF04") {
                // The general text is set first and then overwritten in some cases. Arabic
                // replaces it for counts of 1 and 2, other languages replace it only for a count
                // of 1 with the singular photo string, and zero replaces it with the empty-folder
                // message. Example: photoCount 3 keeps contains, 3, photos.
                val phrasesNumber = itemView.findViewById<AppCompatTextView>(ViewIds.keySubtitle)
                phrasesNumber.text = "${itemView.context.getString(R.string.contains)} ${key.photoCount} ${itemView.context.getString(R.string.photos)}"
                if (key.photoCount > 0) {
                    if (isAr) {
                        if (key.photoCount == 1) phrasesNumber.text = "يحتوي على صورة واحدة"
                        else if (key.photoCount == 2) phrasesNumber.text = "يحتوي على صورتان"
                    } else {
                        if (key.photoCount == 1) phrasesNumber.text = "${itemView.context.getString(R.string.contains)} ${key.photoCount} ${itemView.context.getString(R.string.photo)}"
                    }
                } else {
                    phrasesNumber.text = itemView.context.getString(R.string.dont_contain_any_photo_yet)
                }
            } else {
                itemView.findViewById<AppCompatTextView>(ViewIds.keySubtitle).text = summaryText(key, isAr)
            }
        }

        /**
         * The annotation covers the touch listener that bindControls sets on the reorder handle.
         */
        @SuppressLint("ClickableViewAccessibility")
        fun bind(key: PhraseItem, listener: KeyActionListener, selectModeOn: Boolean, startDragListener: DragListener, selected: Boolean) {
            // The item and listeners are stored so that the row click handlers can reach them.
            // Photo rows skip bindControls, so their buttons and reorder handle get no listeners
            // from this bind.
            this.key = key; this.listener = listener; this.dragListener = startDragListener
            bindKey(key, selected)
            if (key.kind != PhraseItem.Kind.PHOTO) bindControls(selectModeOn, key, listener, startDragListener)
        }

        /**
         * Only the listener and the upgrade button are set. A click on the row itself still goes
         * to onItemClick with this row's position, which is keys.size.
         */
        fun bindUpgrade(listener: KeyActionListener) {
            this.listener = listener
            itemView.findViewById<Button>(ViewIds.upgradeButton).setOnClickListener { listener.onUpgradeClick() }
        }

        /**
         * listener starts out null, so bind or bindUpgrade must run before a click arrives, or the
         * null assertion throws.
         */
        override fun onClick(v: View) { listener!!.onItemClick(adapterPosition) }
        fun getItemView(): View = itemView
        /**
         * Returning true consumes the long click, so it is not also handled as a normal click.
         */
        override fun onLongClick(v: View): Boolean { listener!!.onItemLongClick(adapterPosition); return true }
    }
}
