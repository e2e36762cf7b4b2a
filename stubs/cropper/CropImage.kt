// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper, not served): crops a picked
// image to the middle square, scaled into the asked result size, with no on-screen editing.
// CropImageActivity must be declared in the app's manifest.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    /** Request code of the crop activity's result. */
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    internal const val EXTRA_SOURCE = "crop_image_source"
    internal const val EXTRA_MIN_WIDTH = "crop_image_min_width"
    internal const val EXTRA_MIN_HEIGHT = "crop_image_min_height"
    internal const val EXTRA_MAX_WIDTH = "crop_image_max_width"
    internal const val EXTRA_MAX_HEIGHT = "crop_image_max_height"
    internal const val EXTRA_RESULT = "crop_image_result"

    @JvmStatic
    fun activity(uri: Uri?): ActivityBuilder = ActivityBuilder(uri)

    /** The result the crop activity sent back in [data]. */
    @JvmStatic
    fun getActivityResult(data: Intent?): ActivityResult = ActivityResult(data?.getParcelableExtra(EXTRA_RESULT))

    class ActivityBuilder internal constructor(private val source: Uri?) {
        private var minWidth = 0
        private var minHeight = 0
        private var maxWidth = Int.MAX_VALUE
        private var maxHeight = Int.MAX_VALUE

        /** Guidelines belong to an on-screen crop frame, which this crop has none of. */
        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder = this

        fun setMinCropResultSize(width: Int, height: Int): ActivityBuilder {
            minWidth = width
            minHeight = height
            return this
        }

        fun setMaxCropResultSize(width: Int, height: Int): ActivityBuilder {
            maxWidth = width
            maxHeight = height
            return this
        }

        /** Starts the crop; its result comes to [activity] under CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_MIN_WIDTH, minWidth)
                .putExtra(EXTRA_MIN_HEIGHT, minHeight)
                .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                .putExtra(EXTRA_MAX_HEIGHT, maxHeight)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult internal constructor(val uri: Uri?)
}

class CropImageView private constructor() {
    enum class Guidelines { ON }
}
