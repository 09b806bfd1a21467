/*
 * Lists date/time format keys in a RecyclerView. Each row shows the key's title, a sample made by
 * formatting the current moment with the key's format, and a check image when the key is selected.
 * Each holder gets its key and the shared OnDateTimeKeyClickListener at bind time, and setKeys
 * swaps the whole list. A row tap reports only the adapter position, so the listener must map it
 * back to a key itself.
 */
package com.dralanor.lazyboard.Adapters

import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dralanor.lazyboard.Activities.DateAndTimeActivity
import com.dralanor.lazyboard.Activities.OnDateTimeKeyClickListener
import app.backup.inflateView as inflate
import com.dralanor.lazyboard.Models.DateTimeKey
import com.dralanor.lazyboard.R

import java.util.Date
import java.util.Locale

class DateAndTimeAdapter(private var keys: ArrayList<DateTimeKey>, private val listener: OnDateTimeKeyClickListener): RecyclerView.Adapter<DateAndTimeAdapter.MyViewHolder>() {
    override fun getItemCount() = keys.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val key = keys[position]

        holder.bindKey(key, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = parent.inflate(R.layout.date_and_time_row, false)

        return MyViewHolder(view)
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged, so every visible row is rebound
     * against the new list.
     */
    fun setKeys(keys: ArrayList<DateTimeKey>){
        this.keys = keys
        notifyDataSetChanged()
    }

    class MyViewHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener{
        private var view: View = v

        private var key: DateTimeKey? = null
        private var listener: OnDateTimeKeyClickListener? = null

        private fun setPhraseDataToViews(key: DateTimeKey){
            val dateTimeTitleTextView = view.findViewById<AppCompatCheckedTextView>(R.id.dateTimeTitleTextView)
            dateTimeTitleTextView.text = key.title

            val date = Date()
            // The sample is rebuilt from Date() on every bind, so it shows the time the row was
            // last bound, not a live clock.
            val formatStringForDisplay = DateFormat.format(key.format, date).toString()

            val locale = Locale.getDefault()
            val language = locale.language

            // Only the default locale's language code picks the prefix: "ar" gets its own prefix,
            // and any other language gets "e.g.".
            if (language == "ar"){
                val dateTimeDescriptionTextView = view.findViewById<AppCompatCheckedTextView>(R.id.dateTimeDescriptionTextView)
                dateTimeDescriptionTextView.text = "مثل: $formatStringForDisplay"
            } else {
                val dateTimeDescriptionTextView = view.findViewById<AppCompatCheckedTextView>(R.id.dateTimeDescriptionTextView)
                dateTimeDescriptionTextView.text = "e.g. $formatStringForDisplay"
            }

            if (key.isSelected){
                val dateTimeCheckImageView = view.findViewById<AppCompatImageView>(R.id.dateTimeCheckImageView)
                // The listener is cast to DateAndTimeActivity to serve as the Context for the
                // drawable, so this.listener must already be set; bindKey assigns it before
                // calling this method.
                dateTimeCheckImageView.setImageDrawable(ContextCompat.getDrawable(listener as DateAndTimeActivity, R.drawable.ic_interface))
            } else {
                val dateTimeCheckImageView = view.findViewById<AppCompatImageView>(R.id.dateTimeCheckImageView)
                dateTimeCheckImageView.setImageDrawable(null)
            }

        }

        init {
            v.setOnClickListener(this)
        }

        fun bindKey(key: DateTimeKey, listener: OnDateTimeKeyClickListener){
            this.key = key
            this.listener = listener

            setPhraseDataToViews(key)
        }

        override fun onClick(v: View?) {
            // adapterPosition is negative (RecyclerView.NO_POSITION) while the holder is detached
            // or its item is being removed, and such clicks are dropped.
            if (adapterPosition >= 0){
                listener!!.onClick(adapterPosition)
            }
        }
    }
}
