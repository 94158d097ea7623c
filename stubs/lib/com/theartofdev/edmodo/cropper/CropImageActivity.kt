// Stand-in for CropImageActivity of the Android image cropper (com.theartofdev.edmodo, not served
// by any registry here). A plain Activity with no layout and no user interaction: it decodes the
// image CropImage.ActivityBuilder passed, scales it to fit within the maximum size (keeping the
// aspect ratio; a smaller image is enlarged towards the minimum size as far as the maximum
// allows), writes it as a JPEG into cacheDir and finishes with RESULT_OK and the file's Uri. On
// any failure it finishes with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val output = Uri.fromFile(scaleSource())
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT_URI, output))
        } catch (e: Exception) {
            setResult(
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, e)
            )
        }
        finish()
    }

    private fun scaleSource(): File {
        @Suppress("DEPRECATION")
        val source = intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE)
            ?: throw IllegalArgumentException("No image to crop")
        val minWidth = intent.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0)
        val minHeight = intent.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0)
        val maxWidth = intent.getIntExtra(CropImage.EXTRA_MAX_WIDTH, Int.MAX_VALUE)
        val maxHeight = intent.getIntExtra(CropImage.EXTRA_MAX_HEIGHT, Int.MAX_VALUE)

        val bitmap = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalArgumentException("Cannot decode the image $source")
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) throw IllegalArgumentException("Empty image $source")

        val fit = min(maxWidth.toDouble() / width, maxHeight.toDouble() / height)
        val grow = max(minWidth.toDouble() / width, minHeight.toDouble() / height)
        val scale = min(fit, max(1.0, grow))
        val scaled = if (scale == 1.0) bitmap else Bitmap.createScaledBitmap(
            bitmap,
            max(1, (width * scale).roundToInt()),
            max(1, (height * scale).roundToInt()),
            true
        )

        val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { out ->
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw IllegalStateException("Cannot write $file")
            }
        }
        return file
    }
}
