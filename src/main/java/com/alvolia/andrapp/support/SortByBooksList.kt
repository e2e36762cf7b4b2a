/*
 * Maps the saved sort choice to a label, a column and a direction through three parallel lists
 * that share one index.
 */
package com.alvolia.andrapp.support

import android.content.Context
import com.alvolia.andrapp.R

class SortByBooksList(private val context: Context) {
    var sort_variables = listOf(context.getString(R.string.sort_oldest), context.getString(R.string.sort_newest), context.getString(R.string.sort_top_rated), context.getString(R.string.sort_low_rated), context.getString(R.string.sort_by_title_a_z), context.getString(R.string.sort_by_title_z_a))
    private val sort_column = listOf("publish_date", "publish_date", "rating", "rating", "title", "title")
    private val sort_direction = listOf("ASC", "DESC", "DESC", "ASC", "ASC", "DESC")
    private val sPref = context.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE)

    /**
     * Read from FilterBooks on each access and defaulting to 1, which selects publish_date DESC.
     * The stored value must stay within 0 to 5, or the getters below throw.
     */
    val sortIndex: Int
        get() = sPref.getInt("sort_state", 1)

    val sortColumn: String?
        get() = sort_column[sortIndex]

    val sortMode: String?
        get() = sort_direction[sortIndex]

    val sortText: String
        get() = sort_variables[sortIndex]
}
