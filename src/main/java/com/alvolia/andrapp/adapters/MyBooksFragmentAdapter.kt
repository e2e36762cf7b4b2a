package com.alvolia.andrapp.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.alvolia.andrapp.R
import com.alvolia.andrapp.fragments.BookmarksListFragment
import com.alvolia.andrapp.fragments.MyBooksListFragment

/**
 * Here is an adapter that configures whether the Bookmarks panel or MyBooks will load as content in the tab
 * @param fm Main FragmentManager
 * @param context Context used for the page titles
 */
class MyBooksFragmentAdapter(fm: FragmentManager, private val context: Context) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            // Position 1 is the bookmarks tab, and every other position shows the book list.
            // getPageTitle uses the same mapping.
            1 -> {
                BookmarksListFragment()
            }
            else -> {
                MyBooksListFragment()
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            1 -> {
                context.getString(R.string.bookmarks_title)
            }
            else -> {
                context.getString(R.string.books)
            }
        }
    }

    override fun getCount(): Int {
        // Only positions 0 and 1 are requested, matching the two branches of getItem.
        return 2
    }
}
