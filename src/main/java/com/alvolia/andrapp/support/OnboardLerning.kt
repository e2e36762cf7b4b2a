/*
 * Queues onboarding tips for views of a screen and shows them one at a time as spotlight overlays,
 * recording in shared preferences which tips and which screens are done. Callers register targets
 * with add in the order the tips should appear, then call run with a screen name. run takes the
 * head of the list and handles it in one of two ways. If its view is missing, detached or already
 * recorded as seen, run drops it and recurses. Otherwise run shows it, and the next tip starts
 * from the click listener once spotlight_view_preferences holds true for that id. All overlays
 * share one config, and once the per-screen flag is set, later calls to run do nothing.
 */
package com.alvolia.andrapp.support

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.core.widget.NestedScrollView
import com.alvolia.andrapp.R
import com.wooplr.spotlight.SpotlightConfig
import com.wooplr.spotlight.SpotlightView
import com.wooplr.spotlight.utils.SpotlightListener

class OnboardLerning(private val context: Context, private val activity: Activity) {

    /**
     * Appended to every tip id, so changing it produces new preference keys, and tips already
     * recorded as seen under the old ids are shown again.
     */
    private val test_postfix = "4"
    /**
     * Pending tips in display order; run consumes them from the front and removes each one once it
     * is skipped or acknowledged.
     */
    private val targets = ArrayList<learn>()

    /**
     * Shared by every overlay; touch and back press do not dismiss it, so an overlay ends only
     * through a click on the highlighted target.
     */
    private val config = SpotlightConfig().apply {
        introAnimationDuration = 400
        isPerformClick = true
        setHeadingTvColor(context.resources.getColor(R.color.colorTitleBar))
        headingTvSize = 22
        setSubHeadingTvColor(context.resources.getColor(R.color.white))
        subHeadingTvSize = 16
        maskColor = Color.parseColor("#BF000000")
        lineAnimationDuration = 400
        isDismissOnTouch = false
        isDismissOnBackpress = false
        lineAndArcColor = context.resources.getColor(R.color.colorTitleBar)
    }

    /**
     * Maps a tip key to its localized title and text and queues it. Unknown keys are ignored, a
     * key added twice is queued twice, and a null target is accepted here but skipped later by
     * run. Only "series" sets need_scroll.
     */
    fun add(type: String, target: View?) {
        when (type) {
            "book_add_tmb" -> targets.add(learn(target, context.getString(R.string.onb_book_add_tmb_title), context.getString(R.string.onb_book_add_tmb_text), "book_add_tmb$test_postfix"))
            "pager_lern" -> targets.add(learn(target, context.resources.getString(R.string.onb_pager_lern_title), context.resources.getString(R.string.onb_pager_lern_text), "pager_lern$test_postfix"))
            "filter_lern" -> targets.add(learn(target, context.resources.getString(R.string.onb_filter_lern_title), context.resources.getString(R.string.onb_filter_lern_text), "filter_lern$test_postfix"))
            "sort_lern" -> targets.add(learn(target, context.resources.getString(R.string.onb_sort_lern_title), context.resources.getString(R.string.onb_sort_lern_text), "sort_lern$test_postfix"))
            "series" -> targets.add(learn(target, context.resources.getString(R.string.onb_series_title), context.resources.getString(R.string.onb_series_text), "series$test_postfix", true))
            "rate_book" -> targets.add(learn(target, context.resources.getString(R.string.onb_rate_book_title), context.resources.getString(R.string.onb_rate_book_text), "rate_book$test_postfix"))
            "comment_book" -> targets.add(learn(target, context.resources.getString(R.string.onb_comment_book_title), context.resources.getString(R.string.onb_comment_book_text), "comment_book$test_postfix"))
            "book_download_lern" -> targets.add(learn(target, context.resources.getString(R.string.onb_book_download_lern_title), context.resources.getString(R.string.onb_book_download_lern_text), "book_download_lern$test_postfix"))
            "edit_profile_lern" -> targets.add(learn(target, context.getString(R.string.onb_profile_edit_title), context.getString(R.string.onb_profile_edit_text), "edit_profile_lern$test_postfix"))
            "settings_profile_lern" -> targets.add(learn(target, context.getString(R.string.onb_profile_settings_title), context.getString(R.string.onb_profile_settings_text), "settings_profile_lern$test_postfix"))
            "appinfo_profile_lern" -> targets.add(learn(target, context.getString(R.string.onb_profile_infoapp_title), context.getString(R.string.onb_profile_infoapp_text), "appinfo_profile_lern$test_postfix"))
        }
    }

    /**
     * Does nothing once onb_<activityName> is true in AppCache. Otherwise each pass handles the
     * head tip: skipped tips are removed and the next one is tried within the same call, while a
     * shown tip stays queued until its click listener removes it and calls run again.
     */
    fun run(activityName: String) {
        val settings = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        if (settings.getBoolean("onb_$activityName", false)) return

        if (targets.isNotEmpty()) {
            val trg = targets.first()
            // Views that are null or not yet attached cannot be highlighted, so they are dropped
            // rather than retried.
            if (trg.target == null || !trg.target.isAttachedToWindow) {
                targets.remove(trg)
                run(activityName)
            } else {
                // A true value under this tip id means the tip already counts as seen, so it is
                // dropped without being shown.
                if (trg.target.isAttachedToWindow && context.getSharedPreferences("spotlight_view_preferences", Context.MODE_PRIVATE).getBoolean(trg.id, false)) {
                    targets.remove(trg)
                    run(activityName)
                } else {
                    var scrollContainerView: NestedScrollView? = null
                    // Brings the target into view inside the activity's scrollContainer, if there
                    // is one, aiming 10 pixels below the target's bottom edge; the listener
                    // scrolls back to the top after the click.
                    if (trg.need_scroll) {
                        scrollContainerView = activity.findViewById(R.id.scrollContainer)
                        if (scrollContainerView != null) {
                            scrollContainerView.smoothScrollTo(0, trg.target.bottom + 10)
                        }
                    }

                    try {
                        SpotlightView.Builder(activity)
                                .setConfiguration(config)
                                .target(trg.target)
                                .headingTvText(trg.title)
                                .subHeadingTvText(trg.text)
                                .usageId(trg.id)
                                .setListener(object : SpotlightListener{
                                    override fun onUserClicked(usageId: String?) {
                                        // Advances only when the tip id is recorded as seen;
                                        // otherwise the same tip stays at the head of the list.
                                        if (context.getSharedPreferences("spotlight_view_preferences", Context.MODE_PRIVATE).getBoolean(trg.id, false)) {
                                            if (trg.need_scroll && scrollContainerView != null) {
                                                scrollContainerView.smoothScrollTo(0, 0)
                                            }
                                            targets.remove(trg)
                                            run(activityName)
                                        }
                                    }
                                })
                                .show()
                    } catch (e: IllegalStateException) {
                        // If building or showing the overlay throws IllegalStateException, the tip
                        // is skipped and the next one is tried.
                        targets.remove(trg)
                        run(activityName)
                    }
                }
            }

            // Runs after this call's step, including any recursive skips, so the screen is marked
            // done only when this call itself leaves the list empty.
            if (targets.isEmpty()) {
                settings.edit()
                        .putBoolean("onb_$activityName", true)
                        .apply()
            }
        }
    }

    /**
     * One queued tip: the view to highlight, its heading and subheading text, the preference id
     * used for the seen state, and whether the scroll container must be moved first.
     */
    inner class learn(val target: View?, val title: String, val text: String, val id: String, val need_scroll: Boolean = false)
}
