/*
 * Sorts folders by score, lowest score first.
 */
package com.dralanor.lazyboard.Activities

import com.dralanor.lazyboard.models.Folder
import java.util.Comparator

class AscendingScoreComparator<T> : Comparator<Folder> {

    override fun compare(folder1: Folder, folder2: Folder): Int {
        // For example, scores 7 and 3 sort as 3 then 7.
        return compareValues(folder1.score(), folder2.score())
    }

}
