/*
 * Sorts item holders by their item's score, smallest first.
 */
package com.dralanor.lazyboard.Activities

import com.dralanor.lazyboard.models.ItemHolder
import java.util.Comparator

class AscendingHolderScoreComparator<T> : Comparator<ItemHolder> {

    override fun compare(holder1: ItemHolder, holder2: ItemHolder): Int {
        // compareValues ranks a null score below any other score, so it sorts first.
        return compareValues(holder1.item().score(), holder2.item().score())
    }

}
