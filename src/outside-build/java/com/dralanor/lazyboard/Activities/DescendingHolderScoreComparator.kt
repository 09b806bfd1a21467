/*
 * Sorts item holders by their item's score, largest first.
 */
package com.dralanor.lazyboard.Activities

import com.dralanor.lazyboard.models.ItemHolder
import java.util.Comparator

class DescendingHolderScoreComparator<T> : Comparator<ItemHolder> {

    override fun compare(holder1: ItemHolder, holder2: ItemHolder): Int {
        // Passing holder2 first reverses the ascending order, so a null score sorts last.
        return compareValues(holder2.item().score(), holder1.item().score())
    }

}
