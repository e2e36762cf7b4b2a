/*
 * Shows the authors as a paged grid with swipe-to-refresh and endless scrolling, and keeps the
 * scroll position across pauses. onCreateView builds the views, then initAuthorsList sets the
 * layout manager and calls loadAuthorsList, which fetches page 1 in the background. On the UI
 * thread it builds the adapter and attaches the scroll listener. The listener fetches each later
 * page and appends it. The fields page, last_page, loading and loaded_authors_list are shared
 * between these paths, and onPause, onResume and onDestroy store, restore and clear the first
 * visible position in shared preferences.
 */
package com.alvolia.andrapp.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvolia.andrapp.AuthorOrReaderActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.adapters.AuthorsAdapter
import com.alvolia.andrapp.api.AuthorsApi
import com.alvolia.andrapp.objects.authors.Author
import com.alvolia.andrapp.objects.authors.Authors
import com.alvolia.andrapp.utils.NetworkConn
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AuthorsListFragment: Fragment() {
	private var frg: View? = null
	var container: ViewGroup? = null
	lateinit var viewManager: GridLayoutManager
	lateinit var AuthorsList: RecyclerView
	lateinit var swipeToRefresh: SwipeRefreshLayout
	lateinit var adapter: AuthorsAdapter
	lateinit var loadOpsBar: ProgressBar
	private lateinit var notifyTextView: TextView

	/**
	 * authors holds every loaded page joined in order, and page is the 1-based number of the last
	 * page asked for.
	 */
	internal var authors: Array<Author>? = null
	internal var page = 1
	/**
	 * Bounds paging: next pages are requested only while page is below it, and each response
	 * overwrites it.
	 */
	internal var last_page: Long = 5
	/**
	 * Set while a next-page request is in flight so that further scroll events do not start
	 * another.
	 */
	internal var loading = false
	var total_authors: Long = 0
	private var per_page = 15
	/**
	 * While true, loadAuthorsList does nothing; the refresh listener clears it to force a reload.
	 */
	private var loaded_authors_list = false

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		frg = inflater.inflate(R.layout.fragment_authors_list, null)
		this.container = container
		// With no parent container nothing is wired up, and later code dereferences container and
		// the lateinit views unchecked.
		if (this.container == null) {
			return frg
		}

		AuthorsList = frg!!.findViewById<RecyclerView>(R.id.AuthorsList)
		// Landscape gets two columns and portrait one. GridLayoutManager extends
		// LinearLayoutManager, which the casts in onPause and onResume rely on.
		viewManager = if (this.container!!.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			GridLayoutManager(this.container!!.context, 2)
		} else {
			GridLayoutManager(this.container!!.context, 1)
		}
		notifyTextView = frg!!.findViewById<TextView>(R.id.notifTextView)
		// The inflated root view is the swipe-to-refresh layout itself
		swipeToRefresh = frg as SwipeRefreshLayout
		loadOpsBar = frg!!.findViewById<ProgressBar>(R.id.longOpsBar)
		swipeToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
			override fun onRefresh() {
				// Cleared before the call, because loadAuthorsList returns at once while it is
				// true.
				loaded_authors_list = false
				File(this@AuthorsListFragment.container!!.context.cacheDir.toString() + "/okhttp").deleteRecursively()
				loadAuthorsList()
			}
		})
		initAuthorsList()
		return frg
	}

	private fun initAuthorsList() {
		AuthorsList.setHasFixedSize(false)
		AuthorsList.layoutManager = viewManager

		loadAuthorsList()
	}

	private fun loadAuthorsList() {
		if (!loaded_authors_list) {
			page = 1
			total_authors = 5
			loading = true

			// When offline, the list is hidden, a message is shown, both spinners stop, and the
			// method returns before loaded_authors_list is set, so the next refresh tries again.
			if (!NetworkConn.isNetworkConnected(container!!.context)) {
				AuthorsList.visibility = View.GONE
				notifyTextView.setText(R.string.no_network)
				notifyTextView.visibility = View.VISIBLE
				loadOpsBar.visibility = View.GONE
				swipeToRefresh.isRefreshing = false
				return
			} else if (!swipeToRefresh.isRefreshing) {
				loadOpsBar.visibility = View.VISIBLE
			}
			notifyTextView.visibility = View.GONE
			AuthorsList.visibility = View.GONE
			doAsync {
				// The request runs off the UI thread. A null result keeps the previous adapter,
				// but the list is still made visible.
				var authorsData: Authors? = AuthorsApi(container!!.context).getAuthors(buildRequestMap())
				uiThread {
					if (authorsData != null) {
						authors = authorsData.data
						total_authors = authorsData.total
						last_page = authorsData.last_page
						adapter = AuthorsAdapter(container!!.context, authors!!, { author : Author -> authorClicked(author) }, total_authors)
						// The real adapter is wrapped twice for entry animations, so later
						// notifications go through the outer wrapper.
						AuthorsList.adapter = SlideInBottomAnimationAdapter(AlphaInAnimationAdapter(adapter))
						AuthorsList.addOnScrollListener(setRecycleScrollListener())
					}
					AuthorsList.visibility = View.VISIBLE
					loadOpsBar.visibility = View.GONE
					swipeToRefresh.isRefreshing = false
				}
			}
			loaded_authors_list = true
			loading = false
		}
	}


	internal fun buildRequestMap(): Map<String, String> {
		// For example, page 3 gives {"page": "3", "per_page": "15"}.
		return mapOf("page" to page.toString(), "per_page" to per_page.toString())
	}

	internal fun authorClicked(author: Author) {
		startActivity(
			Intent(container!!.context, AuthorOrReaderActivity::class.java).apply {
				putExtra("type", "author")
				putExtra("id", author.id)
			}
		)
	}

	internal fun setRecycleScrollListener(): RecyclerView.OnScrollListener {
		return object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)

				val visibleItemCount = viewManager.childCount
				val totalItemCount = viewManager.itemCount
				val pastVisibleItems = viewManager.findFirstVisibleItemPosition()

				// The end is reached when the visible children plus the first visible position
				// cover all items. For example, with 5 visible, the first at 10 and 15 total, 5 +
				// 10 >= 15 triggers a load. Once the list holds more than total_authors items, the
				// check stops firing.
				if (!loading && visibleItemCount + pastVisibleItems >= totalItemCount && totalItemCount <= total_authors) {
					if (page < last_page) {
						loading = true
						var authorsData: Authors? = null
						// Incremented on the UI thread before the request so buildRequestMap asks
						// for the next page rather than the one already shown.
						page++
						val nextPage = page
						doAsync {
							if (NetworkConn.isNetworkConnected(container!!.context)) {
								authorsData = AuthorsApi(container!!.context).getAuthors(buildRequestMap())
							}
							uiThread {
								// A refresh meanwhile has reset page, and this page belongs to the
								// list it replaced.
								if (page != nextPage) return@uiThread
								if (authorsData != null) {
									// The new page is added both to authors and to the adapter,
									// and then the wrapping adapter is notified.
									authors = authors!! + authorsData!!.data
									total_authors = authorsData!!.total
									last_page = authorsData!!.last_page

									adapter.addData(authorsData!!.data)
									AuthorsList.adapter!!.notifyDataSetChanged()
									loading = false
								} else {
									// Offline or failed: the same page is asked for on the next
									// scroll.
									page--
									loading = false
								}
							}
						}
					}
				}
			}
		}
	}

	override fun onPause() {
		super.onPause()
		// Stored under "authors_list_position" as the first item that is completely visible.
		val firstVisibleItem = (AuthorsList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
		container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putInt("authors_list_position", firstVisibleItem).apply()
	}

	override fun onResume() {
		super.onResume()
		// Defaults to 0, the top, when nothing was saved.
		val firstVisibleItem = container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).getInt("authors_list_position", 0)
		(AuthorsList.layoutManager as LinearLayoutManager).scrollToPosition(firstVisibleItem)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Removing the key means a newly created fragment starts at position 0.
		container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().remove("authors_list_position").apply()
	}
}
