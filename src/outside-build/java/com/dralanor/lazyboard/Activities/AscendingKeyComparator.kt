/*
 * Sorts keyed items by key, smallest key first.
 */
package com.dralanor.lazyboard.Activities

import com.dralanor.lazyboard.models.KeyedItem
import java.util.Comparator

class AscendingKeyComparator<T> : Comparator<KeyedItem> {

    override fun compare(item1: KeyedItem, item2: KeyedItem): Int {
        // compareValues ranks a null key below every other key.
        return compareValues(item1.key(), item2.key())
    }

}
