package nl.solvitec.jdbc.pages

import java.io.Serializable
import kotlinx.html.Tag

/**
 * The column a table sorts by, and its direction.
 */
class SortData(var sorting: String = "", var ascending: Boolean = false) : Serializable

/**
 * An arrow after the header that the data sorts by: up when ascending, down when descending.
 */
fun Tag.sortSymbol(data: SortData, key: String) {
    if (data.sorting == key) {
        +(if (data.ascending) " \u25B2" else " \u25BC")
    }
}
