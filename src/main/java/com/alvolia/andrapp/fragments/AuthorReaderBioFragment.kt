/*
 * Shows an author's or reader's profile: the bio rendered from HTML, the name, a verified badge, a
 * role label, and either a photo loaded by Glide or initials drawn as text in its place. All data
 * comes from the fragment arguments under the keys "name", "photo", "type", "verified", "bio" and
 * "is_landscape". The host must set these before the view is created. Pull-to-refresh recreates
 * the host activity, which builds the view again from the same arguments.
 */
package com.alvolia.andrapp.fragments

import android.app.Activity
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvolia.andrapp.R
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

class AuthorReaderBioFragment : Fragment() {

    /**
     * Parent passed to onCreateView; its context provides the Activity to recreate and the role
     * strings.
     */
    private var container: ViewGroup? = null
    private var is_landscape = false

    override fun onCreateView(
        inflater: LayoutInflater, mContainer: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.author_reader_profile_bio, null)
        retainInstance = false

        container = mContainer
        // With no parent there is no context for refresh or role strings, so the layout is
        // returned with nothing bound.
        if (container == null) {
            return view
        }

        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            (container!!.context as Activity).recreate()
        }

        // Null arguments throw here; a missing "is_landscape" key reads as false.
        is_landscape = arguments?.getBoolean("is_landscape", false)!!

        val bioContent = view.findViewById(R.id.bioContent) as TextView;
        val profileName = view.findViewById(R.id.profileName) as TextView;
        val profileImage = view.findViewById(R.id.profileImage) as CircleImageView;
        val textWithoutPhoto = view.findViewById(R.id.textWithoutPhoto) as TextView
        val verifiedPerson = view.findViewById(R.id.verifyedPerson) as ImageView;
        val profileRole = view.findViewById(R.id.profileRole) as TextView;

        // The string keys must be present, or `!!` throws NullPointerException; a missing
        // "verified" reads as false.
        val name = arguments?.getString("name")!!
        val photo = arguments?.getString("photo")!!
        val type = arguments?.getString("type")!!
        val verified = arguments?.getBoolean("verified")!!

        // The two-argument fromHtml exists only from API 24; older versions use the one-argument
        // form.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            bioContent.text = Html.fromHtml(arguments!!.getString("bio"), Html.FROM_HTML_MODE_LEGACY)
        } else {
            bioContent.text = Html.fromHtml(arguments!!.getString("bio"))
        }


        val photoPath = arguments?.getString("photo")!!
        // A path containing "noimage.png" means there is no picture, so initials replace the
        // image, e.g. "Mary Ann Lee" shows "MA".
        if (photoPath.contains("noimage.png")) {
            profileImage.visibility = View.GONE
            textWithoutPhoto.text = buildPhotoLikeText(name)
            textWithoutPhoto.visibility = View.VISIBLE
        } else {
            textWithoutPhoto.visibility = View.GONE
            profileImage.visibility = View.VISIBLE
            // Only exceptions thrown while the request is being set up are caught here; the image
            // itself loads asynchronously.
            try {
                Glide
                        .with(view)
                        .load(photo)
                        .into(profileImage)
            } catch (e: IllegalArgumentException) {
                //gonna hide invalid photo and display text photo like
                profileImage.visibility = View.GONE
                textWithoutPhoto.text = buildPhotoLikeText(name)
                textWithoutPhoto.visibility = View.VISIBLE
            }

        }

        profileName.text = name;
        if(verified){
            verifiedPerson.visibility = View.VISIBLE
        } else {
            verifiedPerson.visibility = View.GONE
        }
        // Only "author" and "reader" set a label; any other type keeps the layout's default text.
        if(type == "author"){
            profileRole.text = container!!.context.getString(R.string.author_profile_role);
        }
        if(type == "reader"){
            profileRole.text = container!!.context.getString(R.string.reader_profile_role);
        }


        return view
    }

    /**
     * Takes the first letter of the first two space-separated words, e.g. "ab cd ef" gives "ac".
     * An empty name or a leading or double space yields an empty part, which adds no letter.
     */
    private fun buildPhotoLikeText(name: String): String {
        var initials: String?

        val nameParts = name.split(" ")
        // split always returns at least one part, so index 0 always exists.
        initials = nameParts[0].take(1)
        if (nameParts.size > 1) {
            initials = initials.plus(nameParts[1].take(1))
        }

        return initials!!

    }

}
