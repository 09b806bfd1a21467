/*
 * Sorts folders by score, highest score first.
 */
package com.dralanor.lazyboard.Activities

import com.dralanor.lazyboard.models.Folder
import java.util.Comparator

class DescendingScoreComparator<T> : Comparator<Folder> {

    override fun compare(folder1: Folder, folder2: Folder): Int {
        // Passing folder2 first flips the order, so scores 3 and 7 sort as 7 then 3.
        return compareValues(folder2.score(), folder1.score())
    }

}
