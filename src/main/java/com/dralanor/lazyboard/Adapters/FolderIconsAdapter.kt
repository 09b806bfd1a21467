/*
 * Shows folder icon strings in a RecyclerView and highlights the one equal to currentIcon with a
 * rounded background. Each holder is bound with its icon, the current icon, its position and the
 * OnIconSelect listener. A tap passes the icon and that bound position back to the listener.
 * setIcons swaps the list, while currentIcon keeps the value given to the constructor.
 */
package com.dralanor.lazyboard.Adapters

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dralanor.lazyboard.Activities.OnIconSelect
import app.backup.inflateView
import com.dralanor.lazyboard.R

class FolderIconsAdapter(private var icons: ArrayList<String>, private var currentIcon: String, private val listener: OnIconSelect): RecyclerView.Adapter<FolderIconsAdapter.MyViewHolder>() {
    override fun getItemCount() = icons.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val icon = icons[position]

        holder.bindKey(icon, currentIcon, position, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = parent.inflateView(R.layout.folder_icon_row, false)

        return MyViewHolder(view)
    }

    fun setIcons(icons: ArrayList<String>){
        this.icons = icons
        notifyDataSetChanged()
    }

    class MyViewHolder(val v: View): RecyclerView.ViewHolder(v), View.OnClickListener{
        var view: View = v

        var icon: String? = null
        var listener: OnIconSelect? = null
        var index: Int = 0


        init {
            v.setOnClickListener(this)
        }

        fun bindKey(icon: String, currentIcon: String, index: Int, listener: OnIconSelect){
            this.listener = listener
            this.icon = icon
            this.index = index

            // This is a plain string comparison, so every icon equal to currentIcon is
            // highlighted, duplicates included.
            if (currentIcon == icon){
                val background = view.findViewById<TextView>(R.id.folderIconTextView).background
                if (background is GradientDrawable) {
                    background.setColor(Color.parseColor("#d3d3d3"))
                }
                view.findViewById<TextView>(R.id.folderIconTextView).setBackgroundResource(R.drawable.rounded_rectangle)
            } else {
                // Resource 0 removes the background, which is needed because a recycled holder may
                // still carry the highlight from an earlier row.
                view.findViewById<TextView>(R.id.folderIconTextView).setBackgroundResource(0)
            }

            view.findViewById<TextView>(R.id.folderIconTextView).text = icon
        }

        override fun onClick(v: View?) {
            // Reports the icon and index saved by bindKey, not a position looked up at click time.
            listener!!.onSelect(icon!!, index)
        }
    }
}
