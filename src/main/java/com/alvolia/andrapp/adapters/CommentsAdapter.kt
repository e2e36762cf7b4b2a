/*
 * Feeds a RecyclerView with comment rows: replies use a separate card layout, and an optional
 * loader row follows the comments while a known total is not yet reached. Comments are copied into
 * an internal list at construction and by addData. getItemViewType assigns each position a type,
 * and onCreateViewHolder maps that type to a layout. Tapping a row's options icon records that
 * comment's id and position, then opens the row's context menu. The menu's items depend on whether
 * the locally stored user wrote that comment, and callers read the recorded id and position back
 * through the getters.
 */
package com.alvolia.andrapp.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alvolia.andrapp.R
import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.alvolia.andrapp.database.models.UserModel
import com.alvolia.andrapp.objects.comments.Comment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.TimeZone

class CommentsAdapter(private val context: Context, private val data: Array<Comment>, val clickListener: (Comment) -> Unit, private val total: Long? = null) : RecyclerView.Adapter<CommentsAdapter.CommentViewHolder>()
{

	/**
	 * Id and list position of the comment whose options icon was tapped last; both stay null until
	 * the first tap.
	 */
	private var mCommentID: Long? = null
	private var mPosition: Int? = null
	/**
	 * Backing list for every row; data from the constructor is only its first batch.
	 */
	private var CommentsData: ArrayList<Comment> = arrayListOf()
	/**
	 * Read once at construction; when null, names keep their default colour and the context menu
	 * keeps its inflated item visibility.
	 */
	private var user: UserModel? = null

	init
	{
		addData(data)
		user = UserDBHelper(context).read()
	}


	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder
	{
		val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_card, parent, false)
		when (viewType)
		{
			// Type 2 builds a holder flagged as loader, so it skips the child view lookups that
			// the loader layout lacks.
			2    ->
			{
				val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_loader, parent, false)
				return CommentViewHolder(view, true)
			}
			3 -> run {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_child_card, parent, false)
				return CommentViewHolder(view)
			}
		}
		return CommentViewHolder(view)
	}

	override fun onBindViewHolder(holder: CommentViewHolder, position: Int)
	{
		// The loader row sits at index size and has nothing to bind.
		if (position < CommentsData.size)
		{
			val comment = CommentsData[position]

			// A top-level comment that has replies gets the borderless card background.
			if (comment.is_have_childs && comment.parent_id == 0.toLong()) holder.itemView.findViewById<LinearLayout>(R.id.mainContent).setBackgroundResource(R.drawable.card_view_no_border)

			// Id and position are stored before showContextMenu because onCreateContextMenu reads
			// mPosition while building the menu.
			holder.commentOptions.setOnClickListener {

				setCommentId(comment.id)
				setPosition(position)
				holder.itemView.showContextMenu()

			}
			// Returning true consumes long presses, so the context menu opens only from the
			// options icon.
			holder.itemView.setOnLongClickListener { true }

			// The photo URL comes from the comment_author map; an IllegalArgumentException from
			// the load leaves the row without a photo.
			try
			{
				val builder: RequestBuilder<Drawable> = Glide.with(holder.itemView).load(comment.comment_author["photo"] as String?)
				RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
				builder.into(holder.commentAuthorPhoto)
			}
			catch (e: IllegalArgumentException)
			{
			}

			holder.commentAuthorFullName.text = comment.comment_author["author_full_name"] as CharSequence?

			if (comment.comment_author["role_name"] == null)
			{
				// Without a role, both the role text and its separator are hidden.
				holder.userRoleName.visibility = View.GONE
				holder.headerBull.visibility = View.GONE
			}
			else
			{
				holder.headerBull.visibility = View.VISIBLE
				holder.userRoleName.text = comment.comment_author["role_name"] as CharSequence?
				holder.userRoleName.visibility = View.VISIBLE
			}

			holder.commentDate.text = dateToLocal(comment.created_at)

			// A censored comment shows a fixed string instead of its body.
			if (comment.censored)
			{
				holder.commentContent.text = context.resources.getString(R.string.comments_censored)
			}
			else
			{
				// The body is parsed as HTML; API 24 and above need the overload with a mode flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					holder.commentContent.text = Html.fromHtml(comment.comment, Html.FROM_HTML_MODE_LEGACY)
				}
				else
				{
					@Suppress("DEPRECATION") // suppressed because required for Android 6.0 and lower support
					holder.commentContent.text = Html.fromHtml(comment.comment)
				}
			}

			// When a user is stored, every author name gets the link colour, whoever wrote the
			// comment.
			if (user != null)
			{
				holder.commentAuthorFullName.setTextColor(context.resources.getColor(R.color.blue_link))
			}

		}
	}

	override fun getItemCount(): Int
	{
		// One extra row is reserved for the loader while a known total is not yet reached.
		// With total 20 and 20 loaded, the count is 20; with total null, it is size.
		return if (total == null || total <= CommentsData.size) CommentsData.size else CommentsData.size + 1
	}

	override fun getItemViewType(position: Int): Int
	{
		// A reply (parent_id above 0) gets type 3; index size cannot pass the first check, so it
		// falls to the loader check.
		if (position < CommentsData.size && CommentsData[position].parent_id > 0) return 3
		else if (position == CommentsData.size && total != null)
			return 2
		return 0
	}

	/**
	 * Appends without notifying the RecyclerView; the caller must send the change notification.
	 */
	fun addData(data: Array<Comment>)
	{
		data.forEach {
			CommentsData.add(it)
		}
	}

	/**
	 * Parses the timestamp as UTC and formats it with the same pattern in the device zone, e.g.
	 * 12:00:00 UTC becomes 14:00:00 in a UTC+2 zone; a string that does not match the pattern
	 * throws ParseException.
	 */
	private fun dateToLocal(date: String): String
	{
		val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
		sdf.timeZone = TimeZone.getTimeZone("UTC")
		val date = sdf.parse(date)
		sdf.timeZone = TimeZone.getDefault()
		return sdf.format(date)
	}

	private fun setCommentId(comment_id: Long)
	{
		mCommentID = comment_id
	}

	private fun setPosition(pos: Int)
	{
		mPosition = pos
	}

	fun getCommentId(): Long?
	{
		return mCommentID
	}

	fun getPosition(): Int?
	{
		return mPosition
	}

	/**
	 * Throws for the loader row's index, since that index lies beyond the list.
	 */
	fun getCommentObject(position: Int): Comment
	{
		return CommentsData[position]
	}

	/**
	 * For a loader holder the lateinit views stay unset, so they must not be read for that row.
	 */
	inner class CommentViewHolder(itemView: View, private val loader: Boolean = false) : RecyclerView.ViewHolder(itemView), View.OnCreateContextMenuListener
	{
		lateinit var commentAuthorPhoto: CircleImageView
		lateinit var commentAuthorFullName: TextView
		lateinit var commentDate: TextView
		lateinit var commentContent: TextView
		lateinit var commentCard: LinearLayout
		lateinit var headerBull: TextView
		lateinit var userRoleName: TextView
		lateinit var commentOptions: ImageView

		init
		{
			if (!loader)
			{
				commentAuthorPhoto = itemView.findViewById(R.id.commentAuthorPhoto)
				commentAuthorFullName = itemView.findViewById(R.id.commentAuthorFullName)
				commentDate = itemView.findViewById(R.id.commentDate)
				commentContent = itemView.findViewById(R.id.commentContent)
				commentCard = itemView.findViewById(R.id.commentCard)
				headerBull = itemView.findViewById(R.id.headerBull)
				userRoleName = itemView.findViewById(R.id.userRoleName)
				commentOptions = itemView.findViewById(R.id.commentOptions)

				// Only comment rows register for context menus.
				itemView.setOnCreateContextMenuListener(this)
			}
		}

		override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?)
		{
			MenuInflater(context).inflate(R.menu.comments_context, menu)

			// Without a recorded position or a stored user, the menu shows the inflated defaults.
			if (mPosition != null && user != null)
			{
				val userComment: Long? = CommentsData[mPosition!!].user_id

				// The author of the comment gets remove and edit; anyone else gets reply and
				// strike.
				if (userComment == user!!.id)
				{
					menu.findItem(R.id.comment_remove).isVisible = true
					menu.findItem(R.id.comment_edit).isVisible = true
					menu.findItem(R.id.comment_reply).isVisible = false
					menu.findItem(R.id.comment_strike).isVisible = false
				}
				else
				{
					menu.findItem(R.id.comment_remove).isVisible = false
					menu.findItem(R.id.comment_edit).isVisible = false
					menu.findItem(R.id.comment_reply).isVisible = true
					menu.findItem(R.id.comment_strike).isVisible = true
				}
			}
		}

	}
}
