/*
 * Sorts keyed items by key, largest key first.
 */
package com.dralanor.lazyboard.Activities

import com.dralanor.lazyboard.models.KeyedItem
import java.util.Comparator

class DescendingKeyComparator<T> : Comparator<KeyedItem> {

    override fun compare(item1: KeyedItem, item2: KeyedItem): Int {
        // Passing item2 first reverses the order, so a null key lands last.
        return compareValues(item2.key(), item1.key())
    }

}
