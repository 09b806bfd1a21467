package app.keylist

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.backup.inflateView
import app.keyboard.ui.KeyboardListener
import app.model.Folder
import app.model.PhraseItem
import app.model.Workspace
import app.util.ViewIds
import com.dralanor.lazyboard.R

/** The phrases that match the search query; a tap hands the phrase to the listener as a phrase item. */
class SearchResultAdapter(items: ArrayList<Folder>, private val listener: KeyboardListener) :
    RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder>() {
    var filteredItems: List<Folder> = ArrayList(items)
        private set

    class ResultViewHolder(v: View) : RecyclerView.ViewHolder(v)

    fun updateItems(items: List<Folder>) {
        filteredItems = ArrayList(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        // The tile layout fills its grid cell; here each result fits its text, so several show.
        ResultViewHolder(parent.inflateView(R.layout.page_row, false).apply { layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT })

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val phrase = filteredItems[position]
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.title).text = phrase.title
        holder.itemView.setOnClickListener {
            val item = Workspace().apply {
                type = PhraseItem.Kind.Phrase
                phrases.add(phrase)
            }
            listener.onKeyboardItemClick(item, holder.absoluteAdapterPosition)
        }
    }

    override fun getItemCount() = filteredItems.size
}
