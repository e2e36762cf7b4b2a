/*
 * Supplies a two-page pager, with authors at position 0 and readers at position 1. getItem builds
 * a new fragment on each call, and tab titles come from string resources that match each page.
 */
package com.alvolia.andrapp.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.alvolia.andrapp.R
import com.alvolia.andrapp.fragments.AuthorsListFragment
import com.alvolia.andrapp.fragments.ReadersListFragment

class ContentMakersFragmentAdapter(fm: FragmentManager, private val context: Context) : FragmentStatePagerAdapter(fm)
{
	override fun getCount(): Int
	{
		return 2
	}

	override fun getItem(position: Int): Fragment
	{
		// Any position other than 1 yields the authors list.
		var fragment: Fragment = AuthorsListFragment()
		if (position == 1) fragment = ReadersListFragment()
		return fragment
	}

	override fun getPageTitle(position: Int): CharSequence?
	{
		var title: String = context.getString(R.string.all_authors_list_tab_title)
		if (position == 1) title = context.getString(R.string.all_readers_list_tab_title)
		return title
	}
}
