package sorting

import com.lanvaria.tornv2301860.widgets.data.LogData
import com.lanvaria.tornv2301860.widgets.data.MessagesData

/**
 * Orders list widget rows newest first: kind 13 compares LogData, kind 14 MessagesData, by
 * timestamp.
 */
class SortOrderComparator(private val kind: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = when (kind) {
        13 -> (b as LogData).timestamp.compareTo((a as LogData).timestamp)
        14 -> (b as MessagesData).timestamp.compareTo((a as MessagesData).timestamp)
        else -> 0
    }
}
