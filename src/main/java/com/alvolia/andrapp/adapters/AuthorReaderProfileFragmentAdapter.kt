/*
 * Feeds a two-page profile pager from the values passed to the constructor. Position 1 is the
 * books list and every other position is the bio, in both getItem and getPageTitle. Each page gets
 * its own fragment with its data packed into an arguments Bundle.
 */
package com.alvolia.andrapp.adapters

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.alvolia.andrapp.R
import com.alvolia.andrapp.fragments.AuthorReaderBioFragment
import com.alvolia.andrapp.fragments.AuthorReaderBooksFragment

class AuthorReaderProfileFragmentAdapter(
    fm: FragmentManager, private val context : Context, private val bio: String = "", private val type : String, private val obj_id : Long, private var books_count : Long, private val name : String, private val photo : String, private val verified : Boolean
) : FragmentStatePagerAdapter(fm) {

    /**
     * Each call builds a new fragment. Both pages get type, name, photo and verified, but only the
     * books page gets the id and only the bio page gets the bio text.
     */
    override fun getItem(position: Int): Fragment {
        if (position==1){
            val fragment = AuthorReaderBooksFragment()

            val args = Bundle()
            args.putString("type", type)
            args.putLong("id", obj_id)
            args.putString("name", name)
            args.putString("photo", photo)
            args.putBoolean("verified", verified)
            fragment.arguments = args
            return fragment
        }else{
            val fragment = AuthorReaderBioFragment()
            val args = Bundle()
            args.putString("type", type)
            args.putString("bio", bio)
            args.putString("name", name)
            args.putString("photo", photo)
            args.putBoolean("verified", verified)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Position 1 shows the localized books title with the count appended, so a count of 12 reads
     * as that title followed by " (12)". Any other position gets the bio title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return if (position==1){
            context.getString(R.string.all_books_list) +" ("+books_count.toString() +")"
        }else{
            context.getString(R.string.bio_pager_title)
        }
    }

    /**
     * The count is fixed at two, so getItem and getPageTitle only see positions 0 and 1, and
     * position 0 is the bio page.
     */
    override fun getCount(): Int {
        return 2
    }


}
