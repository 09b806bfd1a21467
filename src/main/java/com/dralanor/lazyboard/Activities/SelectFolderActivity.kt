package com.dralanor.lazyboard.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.backup.DatabaseHelper
import app.backup.SpecialFolders
import com.dralanor.lazyboard.R

/**
 * The move target: lists the folders that the given "phrases" and "folders" ids may go to (not the
 * one they are in, "insideFolderId", nor a moved folder or one inside it, the trash or a media
 * folder; the keys list itself when they are in a folder), moves them into the tapped one and
 * answers "folder_selected".
 */
class SelectFolderActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.move)
        val db = DatabaseHelper(this, null)
        val phrases = intent.getStringArrayListExtra("phrases") ?: arrayListOf()
        val folders = intent.getStringArrayListExtra("folders") ?: arrayListOf()
        val inside = intent.getStringExtra("insideFolderId")
        val parents = HashMap<String, String>()
        val rows = ArrayList<Pair<String, String>>()
        if (inside != null) rows.add("0" to getString(R.string.keys))
        db.getAllFoldersCursor().use { c ->
            while (c.moveToNext()) {
                val id = c.getString(c.getColumnIndexOrThrow("folderId"))
                parents[id] = c.getInt(c.getColumnIndexOrThrow("parentFolderId")).toString()
                val icon = c.getString(c.getColumnIndexOrThrow("icon")) ?: ""
                if (icon != "\uD83C\uDF04" && id != inside && id != SpecialFolders.trashFolderId(this))
                    rows.add(id to "$icon ${c.getString(c.getColumnIndexOrThrow("title"))}")
            }
        }
        fun isMoved(id: String?): Boolean = id != null && (id in folders || isMoved(parents[id]))
        val targets = rows.filter { !isMoved(it.first) }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, targets.map { it.second })
        list.setOnItemClickListener { _, _, position, _ ->
            val target = targets[position].first
            for (id in phrases) db.movePhrase(id, if (target == "0") "-1" else target)
            for (id in folders) db.moveFolder(id, target)
            setResult(RESULT_OK, Intent().putExtra("folder_selected", true))
            finish()
        }
        setContentView(list)
    }
}
