package com.alvolia.andrapp.api

import android.content.Context
import android.graphics.Bitmap

/**
 * Loads the image at url when constructed, so it must be built off the main thread. Network
 * errors are thrown from the constructor, as from ApiRequest.getImgBitmap.
 */
class BitmapProcessing(private val context: Context, private val url: String) {

    val bitmap: Bitmap? = ApiRequest(context).getImgBitmap(url)
}
