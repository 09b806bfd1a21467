/*
 * Adds a ViewGroup helper that inflates a layout resource with the group as its parent.
 */
package app.backup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * With addRoot true, the inflated view is attached to this group and the group itself is returned.
 */
fun ViewGroup.inflateView(@LayoutRes layoutId: Int, addRoot: Boolean): View {
    val inflater = LayoutInflater.from(context)
    return inflater.inflate(layoutId, this, addRoot)
}
