/*
 * Shows each SimpleBook in a list as a two-line row, with the title on top and the reader name
 * underneath in link colour at 13sp.
 */
package com.alvolia.andrapp.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.alvolia.andrapp.R
import com.alvolia.andrapp.objects.books.SimpleBook

/**
 * @property array - array of simple book's data, that is needed to be shown in the list
 */
class OtherBookVersionsAdapter(
        context: Context,
        layout_id: Int,
        private val array: Array<SimpleBook>) : ArrayAdapter<SimpleBook>(context, layout_id, array) {
    /**
     * Each call inflates a new platform two-line row instead of reusing convertView, so the
     * layout_id passed to the constructor does not shape these rows.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val context = parent.context
        val book = array[position]
        val inf = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        val head = inf.findViewById<TextView>(android.R.id.text1)
        head.text = book.title
        val under = inf.findViewById<TextView>(android.R.id.text2)
        under.text = book.reader_name
        // The colour resource is resolved through the parent's context.
        under.setTextColor(context.resources.getColor(R.color.blue_link))
        under.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        return inf
    }
}
