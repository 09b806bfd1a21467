/*
 * Supplies the main ViewPager2 by position, creating a new fragment instance on each
 * createFragment call.
 */
package com.dralanor.lazyboard.Activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.dialog.KeysListFragment
import app.intro.IntroFragment
import app.preview.KeyboardPreviewFragment
import app.intro.SettingsHostFragment

/** Main's four pages: keys list, preview, installing & using, settings. */
class PagesAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount() = 4

    /**
     * Any position above 2 gives settings, and the positions stay valid only while getItemCount is
     * 4.
     */
    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> KeysListFragment()
        1 -> KeyboardPreviewFragment()
        2 -> IntroFragment()
        else -> SettingsHostFragment()
    }
}
