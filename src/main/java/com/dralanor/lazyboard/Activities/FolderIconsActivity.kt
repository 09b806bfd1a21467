/*
 * Shows the folder_icons string array in a six-column grid built in code, with no layout file. The
 * caller's current icon comes in as extra "icon", or "" when it is absent. The activity finishes
 * with the tapped icon in that same extra.
 */
package com.dralanor.lazyboard.Activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dralanor.lazyboard.Adapters.FolderIconsAdapter
import com.dralanor.lazyboard.R

/** The folder icon picker: a grid of emoji; a tap answers extra "icon". */
class FolderIconsActivity : AppCompatActivity(), OnIconSelect {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val icons = ArrayList(resources.getStringArray(R.array.folder_icons).toList())
        val grid = RecyclerView(this)
        grid.layoutManager = GridLayoutManager(this, 6)
        grid.adapter = FolderIconsAdapter(icons, intent.getStringExtra("icon") ?: "", this)
        setContentView(grid)
    }

    /**
     * index is not returned; the caller gets only the icon string.
     */
    override fun onSelect(icon: String, index: Int) {
        setResult(RESULT_OK, Intent().putExtra("icon", icon))
        finish()
    }
}
