// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper, not served): the activity
// that crops the image and sends back the Uri of the cropped JPEG.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException

/**
 * Takes the middle square of the source image, scales it so that its side lies within the asked
 * minimum and maximum, writes it as JPEG into the cache and returns its Uri with RESULT_OK.
 * An image that cannot be read gives RESULT_CANCELED.
 */
class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source: Uri? = intent.getParcelableExtra(CropImage.EXTRA_SOURCE)
        val result = source?.let { crop(it) }
        if (result == null) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT, result))
        }
        finish()
    }

    private fun crop(source: Uri): Uri? {
        val bitmap = try {
            contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        } ?: return null

        val side = minOf(bitmap.width, bitmap.height)
        val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        val minSide = maxOf(intent.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0), intent.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0))
        val maxSide = minOf(intent.getIntExtra(CropImage.EXTRA_MAX_WIDTH, Int.MAX_VALUE), intent.getIntExtra(CropImage.EXTRA_MAX_HEIGHT, Int.MAX_VALUE))
        val newSide = side.coerceAtLeast(minSide).coerceAtMost(maxSide)
        val cropped = if (newSide == side) square else Bitmap.createScaledBitmap(square, newSide, newSide, true)

        val file = File(cacheDir, "cropped.jpg")
        return try {
            file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            Uri.fromFile(file)
        } catch (e: IOException) {
            null
        }
    }
}
