package com.dralanor.lazyboard.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.backup.DatabaseHelper
import app.model.Folder
import app.model.SavedItem
import com.dralanor.lazyboard.Adapters.DateAndTimeAdapter
import com.dralanor.lazyboard.Models.DateTimeKey
import com.dralanor.lazyboard.R
import java.util.Date

/** Told which row of the date and time list was tapped. */
interface OnDateTimeKeyClickListener {
    fun onClick(position: Int)
}

/**
 * Creates or edits a date and time key: a phrase whose color is "-200" and whose text is a date
 * format, in the folder it was opened for (extras `phrase`, `folder`). Started for a result (the
 * phrase editor's date variable), it answers the chosen format as extra `format` instead.
 */
class DateAndTimeActivity : AppCompatActivity(), OnDateTimeKeyClickListener {
    private lateinit var keys: ArrayList<DateTimeKey>
    private lateinit var adapter: DateAndTimeAdapter
    private var phrase: Folder? = null
    private var folder: SavedItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_date_and_time)
        title = getString(R.string.date_and_time)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        phrase = intent.getSerializableExtra("phrase") as? Folder
        folder = intent.getSerializableExtra("folder") as? SavedItem

        keys = arrayListOf(
            DateTimeKey(getString(R.string.date_format_short_date), "dd/MM/yyyy", false),
            DateTimeKey(getString(R.string.date_format_long_date), "MMMM d, yyyy", false),
            DateTimeKey(getString(R.string.date_format_iso_date), "yyyy-MM-dd", false),
            DateTimeKey(getString(R.string.date_format_time), "h:mm a", false),
            DateTimeKey(getString(R.string.date_format_time_24), "HH:mm", false),
            DateTimeKey(getString(R.string.date_format_date_time), "MMM d 'at' h:mm a", false),
            DateTimeKey(getString(R.string.date_format_day), "EEEE", false)
        )
        // An existing date key opens with its own format selected, a new one with the first.
        keys[maxOf(0, keys.indexOfFirst { it.format == phrase?.text })].isSelected = true
        adapter = DateAndTimeAdapter(keys, this)
        findViewById<RecyclerView>(R.id.dateTimeRecyclerView).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        findViewById<View>(R.id.saveDateTimeKey).setOnClickListener { save() }
    }

    override fun onClick(position: Int) {
        keys.forEachIndexed { index, key -> key.isSelected = index == position }
        adapter.notifyDataSetChanged()
    }

    private fun save() {
        val key = keys.first { it.isSelected }
        if (callingActivity != null) {
            setResult(RESULT_OK, Intent().putExtra("format", key.format))
            finish()
            return
        }
        val item = phrase ?: Folder().also { it.createdDate = Date().toString() }
        item.title = key.title
        item.text = key.format
        item.color = "-200"
        val folderId = folder?.folderId ?: "-1"
        val db = DatabaseHelper(this, null)
        if (phrase != null) db.updatePhrase(item, folderId) else db.insertPhrase(item, folderId)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
