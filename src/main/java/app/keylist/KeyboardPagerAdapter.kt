/*
 * Feeds a ViewPager one inflated page for each Workspace in items. Each page is a three-column
 * grid of KeyboardAdapter tiles, built fresh from that workspace whenever the page is
 * instantiated. Every tile is a one-item Workspace, so folders, random folders, phrases and photos
 * reach the listener in the same shape. refresh only makes the pager recheck the count: pages
 * already made keep their tiles, because PagerAdapter's default getItemPosition reports them
 * unchanged.
 */
package app.keylist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.keyboard.ui.KeyboardListener
import app.model.PhraseItem
import app.model.Workspace
import com.dralanor.lazyboard.R

/**
 * One page per keyboard tab. A page lists the tab's subfolders (a 🎲 folder is a random phrase)
 * and then its phrases, or photos in a media folder, as KeyboardAdapter tiles. Inside a subfolder
 * (type SubFolder) the page has a back button, unless "move_back_to_bottom" puts it in the key row.
 */
class KeyboardPagerAdapter(
    private val context: Context,
    private val type: PhraseItem.Kind,
    private val items: MutableList<Workspace>,
    firstLevel: Boolean,
    private val listener: KeyboardListener
) : PagerAdapter() {
    private var selectedPage = 0

    fun selectPage(position: Int) {
        selectedPage = position
    }

    fun refresh() = notifyDataSetChanged()

    /**
     * Subfolders come first and phrases after, each in list order. For example, 2 subfolders and 3
     * phrases give 5 tiles, and the first two are folder tiles.
     */
    private fun tiles(page: Workspace): MutableList<Workspace> {
        val tiles = ArrayList<Workspace>()
        for (folder in page.subfolders) tiles.add(Workspace().apply {
            // A folder whose icon equals this literal becomes a random-phrase tile instead of an
            // openable subfolder.
            type = if (folder.icon == "\ud83c\udfb2") PhraseItem.Kind.RandomPhrase else PhraseItem.Kind.SubFolder
            this.folder = folder
            subfolders.add(folder)
        })
        for (phrase in page.phrases) tiles.add(Workspace().apply {
            // The page's type decides between photo and phrase tiles, and each phrase tile carries
            // the page's folder.
            type = if (page.type == PhraseItem.Kind.MediaFolder) PhraseItem.Kind.PHOTO else PhraseItem.Kind.Phrase
            folder = page.folder
            phrases.add(phrase)
        })
        return tiles
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(context).inflate(R.layout.keyboard_page, container, false)
        val list = page.findViewById<RecyclerView>(R.id.pageItemsList)
        list.layoutManager = GridLayoutManager(context, 3)
        list.adapter = KeyboardAdapter(tiles(items[position]), false, listener)
        val back = page.findViewById<AppCompatImageView>(R.id.pageBackButton)
        // Read on every instantiation, so a changed preference affects only pages created after
        // the change.
        val backAtBottom = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("move_back_to_bottom", false)
        // type belongs to the adapter, not the page, so all pages of one adapter show or hide the
        // back button alike.
        back.visibility = if (type == PhraseItem.Kind.SubFolder && !backAtBottom) View.VISIBLE else View.GONE
        back.setOnClickListener { listener.popFolder() }
        container.addView(page)
        return page
    }

    /**
     * Pairs with addView in instantiateItem. The page object is the view itself, which is why
     * isViewFromObject compares identity.
     */
    override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)

    override fun getCount() = items.size

    override fun isViewFromObject(view: View, page: Any) = view === page
}
