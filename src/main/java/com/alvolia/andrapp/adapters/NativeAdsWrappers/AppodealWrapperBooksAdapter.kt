/*
 * Interleaves Appodeal native ads among the rows of a BooksAdapter so that one RecyclerView shows
 * both. Ads are pulled one at a time from the Appodeal cache and stored in a SparseArray keyed by
 * their slot in the combined list. That map drives the item count, the view type and the
 * translation of combined positions back to book positions. New ads are placed whenever the
 * wrapped adapter reports a reset or insert and whenever Appodeal reports a native load, and
 * destroyNativeAds releases them all.
 */
package com.alvolia.andrapp.adapters.NativeAdsWrappers

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.NativeCallbacks
import com.appodeal.ads.native_ad.views.NativeAdViewNewsFeed
import com.alvolia.andrapp.R
import com.alvolia.andrapp.adapters.BooksAdapter

/**
 * nativeStep is the number of book rows between ads. When isNativeAdsDisables is true, no ad is
 * ever placed, so every call passes straight through to userAdapter.
 */
class AppodealWrapperBooksAdapter(private val userAdapter: BooksAdapter,
                                  nativeStep: Int, private val isNativeAdsDisables: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    NativeCallbacks {
    private val DEFAULT_NATIVE_STEP: Int
    /**
     * View type returned for ad slots; onCreateViewHolder routes on it, so it has to differ from
     * every type that BooksAdapter.getItemViewType returns.
     */
    private val VIEW_HOLDER_NATIVE_AD_TYPE = 600
    /**
     * Maps a combined-list position to the ad shown there; SparseArray keeps keys sorted, so the
     * last key is the furthest ad.
     */
    private val nativeAdList: SparseArray<NativeAd> = SparseArray()
    private var nativeStep : Int

    init {
        this.DEFAULT_NATIVE_STEP = nativeStep
        this.nativeStep = this.DEFAULT_NATIVE_STEP
        // The stored step is one more than the argument, counting the ad slot itself: with
        // nativeStep 5 the period is 6, the first ad lands at position 5 and the next at 11,
        // leaving 5 books between them.
        this.nativeStep++

        this.userAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                notifyDataSetChanged()
                fillListWithAd()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                notifyDataSetChanged()
                fillListWithAd()
            }
        })

        // Registers this adapter as the receiver of Appodeal native events, then places any ads
        // already cached.
        Appodeal.setNativeCallbacks(this)
        fillListWithAd()
    }

    /**
     * A freshly loaded ad may fill slots that were skipped earlier because no ad was available.
     */
    override fun onNativeLoaded() {
        fillListWithAd()
        notifyDataSetChanged()
    }

    override fun onNativeFailedToLoad() {
    }

    override fun onNativeShown(ad: NativeAd?) {
    }

    override fun onNativeExpired() {
    }

    override fun onNativeClicked(ad: NativeAd?) {
    }

    /**
     * Destroys every held ad and empties the map, after which the list shows books only until
     * fillListWithAd runs again.
     */
    fun destroyNativeAds() {
        if (nativeAdList.size() > 0) {
            for (i in 0 until nativeAdList.size()) {
                nativeAdList.valueAt(i).destroy()
            }
            nativeAdList.clear()
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_HOLDER_NATIVE_AD_TYPE) {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.native_ads_news_feed, parent, false)
            return NativeCustomAdViewHolder(v)
        }
        return userAdapter.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NativeCustomAdViewHolder) {
            // The ad holder is only created for positions that have an entry, so the lookup by
            // combined position finds its ad.
            holder.fillNative(nativeAdList.get(position))
        } else {
            // Book rows are translated to their index in userAdapter before binding.
            userAdapter.onBindViewHolder(holder as BooksAdapter.BookViewHolder, getPositionInUserAdapter(position))
        }
    }

    override fun getItemCount(): Int {
        return getNativeAdsCount() + getUserAdapterItemCount()
    }

    override fun getItemViewType(position: Int): Int {
        if (isNativeAdPosition(position) && !isNativeAdsDisables) {
            return VIEW_HOLDER_NATIVE_AD_TYPE
        }
        return userAdapter.getItemViewType(getPositionInUserAdapter(position))
    }

    /**
     * Detaches the ad's interaction tracking from a view that is about to be reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is NativeCustomAdViewHolder) {
            holder.unregisterViewForInteraction()
        }
    }

    private fun getNativeAdsCount(): Int {
        return if (nativeAdList.size() > 0) {
            nativeAdList.size()
        } else 0
    }

    private fun getUserAdapterItemCount(): Int {
        return userAdapter.itemCount
    }

    private fun isNativeAdPosition(position: Int): Boolean {
        return nativeAdList.get(position) != null
    }

    /**
     * Subtracts the ads that lie before the position, capped at the number of ads actually placed.
     * With period 6 and two ads, position 13 gives 13/6 = 2 and maps to book 11; position 40 still
     * subtracts only 2.
     */
    private fun getPositionInUserAdapter(position: Int): Int {
        val calcPosition = position / nativeStep
        return position - Math.min(nativeAdList.size(), calcPosition)
    }

    /**
     * Takes one cached ad per free slot until a slot falls outside the current list or Appodeal
     * has no ad left. Each insert raises itemCount, so the next slot is checked against the grown
     * list.
     */
    private fun fillListWithAd() {
        if (isNativeAdsDisables) return
        var position = findNextAdPosition()
        var nativeAd: NativeAd? = getNativeAdItem()
        while (canUseThisPosition(position) && nativeAd != null) {
            nativeAdList.put(position, nativeAd)
            notifyItemInserted(position)
            position = findNextAdPosition()
            nativeAd = getNativeAdItem()
        }
    }

    private fun getNativeAdItem(): NativeAd? {
        val adList = Appodeal.getNativeAds(1)
        return if (adList.isEmpty()) null else adList[0]
    }

    /**
     * The next slot is one period after the furthest ad, or the period minus one when no ad is
     * placed yet.
     */
    private fun findNextAdPosition(): Int {
        return if (nativeAdList.size() > 0) {
            val lastCheckedNativeAdPosition = nativeAdList.keyAt(nativeAdList.size() - 1)
            lastCheckedNativeAdPosition + nativeStep
        } else nativeStep - 1

    }

    /**
     * A slot is usable only if it is empty and lies inside the current combined list, so no ad is
     * appended after the last book: with 5 books and period 6, slot 5 is rejected because
     * itemCount is 5.
     */
    private fun canUseThisPosition(position: Int): Boolean {
        return nativeAdList.get(position) == null && itemCount > position
    }

    inner class NativeCustomAdViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val nativeAdView: NativeAdViewNewsFeed = itemView.findViewById(R.id.native_ad_view_news_feed)

        /**
         * Applies the ad to the layout's news-feed view, then overrides the title, description and
         * button colours and sets the border background.
         */
        fun fillNative(nativeAd: NativeAd) {
            nativeAdView.setCallToActionColor(nativeAdView.resources.getColor(R.color.colorPrimary))
            nativeAdView.setNativeAd(nativeAd)
            nativeAdView.titleView.setTextColor(nativeAdView.resources.getColor(R.color.white))
            nativeAdView.descriptionView.setTextColor(nativeAdView.resources.getColor(R.color.white))
            nativeAdView.callToActionView.setTextColor(nativeAdView.resources.getColor(R.color.white))
            nativeAdView.visibility = View.VISIBLE
            nativeAdView.background = nativeAdView.resources.getDrawable(R.drawable.native_ads_borders)
        }
        fun unregisterViewForInteraction() {
            nativeAdView.unregisterViewForInteraction()
        }
    }
}
