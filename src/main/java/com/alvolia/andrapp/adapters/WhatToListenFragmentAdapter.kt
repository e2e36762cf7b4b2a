/*
 * Supplies the five pages of a tabbed book browser. getItem creates the fragment for each index,
 * and getPageTitle gives the matching tab label. Index 0 and any unmatched index both fall to the
 * all-books list.
 */
package com.alvolia.andrapp.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.alvolia.andrapp.R
import com.alvolia.andrapp.fragments.BookGenresFragment
import com.alvolia.andrapp.fragments.BookSeriesFragment
import com.alvolia.andrapp.fragments.BooksListFragment
import com.alvolia.andrapp.fragments.BooksListRecommends
import com.alvolia.andrapp.fragments.ForSubscribersBooksFragment
import com.alvolia.andrapp.support.OnboardLerning

/**
 * onbLearn is handed only to the all-books fragment and may be null.
 */
class WhatToListenFragmentAdapter(fm: FragmentManager, private val context: Context,
                                  private val onbLearn: OnboardLerning? = null
                                  ) : FragmentStatePagerAdapter(fm) {

    /**
     * Builds a new fragment on every call; the pager base class decides when a page needs one.
     */
    override fun getItem(position: Int): Fragment {
        return when (position){
            1 ->{
                BooksListRecommends()
            }
            2 -> {
                ForSubscribersBooksFragment()
            }
            3 -> {
                BookSeriesFragment()
            }
            4 ->{
                BookGenresFragment()
            }
            else ->{
                BooksListFragment(onbLearn)
            }
        }

    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            1 -> context.getString(R.string.books_list_recommend)
            2 -> context.getString(R.string.for_subs_books_list)
            3 -> context.getString(R.string.book_series_fr_title)
            4 -> context.getString(R.string.genres_activity_title)
            else -> context.getString(R.string.all_books_list)
        }
    }

    /**
     * This count must match the indices handled in getItem and getPageTitle, which are 0 through
     * 4. A larger count would repeat the all-books page through their else branches.
     */
    override fun getCount(): Int {
        return 5
    }

}
