// Stand-in for CropImage of the Android image cropper (com.theartofdev.edmodo, not served by any
// registry here): the builder ProfileFragment starts, the request and error codes, and reading the
// result back. The work is done by the stand-in CropImageActivity, which does not let the user
// crop: it only scales the picked image into the requested size range.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 7201
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 7202

    internal const val EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE"
    internal const val EXTRA_MIN_WIDTH = "com.theartofdev.edmodo.cropper.MIN_WIDTH"
    internal const val EXTRA_MIN_HEIGHT = "com.theartofdev.edmodo.cropper.MIN_HEIGHT"
    internal const val EXTRA_MAX_WIDTH = "com.theartofdev.edmodo.cropper.MAX_WIDTH"
    internal const val EXTRA_MAX_HEIGHT = "com.theartofdev.edmodo.cropper.MAX_HEIGHT"
    internal const val EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI"
    internal const val EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR"

    fun activity(uri: Uri): ActivityBuilder = ActivityBuilder(uri)

    /** The result CropImageActivity put in [data]; a null intent gives an empty result. */
    fun getActivityResult(data: Intent?): ActivityResult {
        @Suppress("DEPRECATION")
        val uri = data?.getParcelableExtra<Uri>(EXTRA_RESULT_URI)
        @Suppress("DEPRECATION")
        val error = data?.getSerializableExtra(EXTRA_RESULT_ERROR) as? Exception
        return ActivityResult(uri, error)
    }

    class ActivityBuilder internal constructor(private val source: Uri) {
        private var minWidth = 0
        private var minHeight = 0
        private var maxWidth = Int.MAX_VALUE
        private var maxHeight = Int.MAX_VALUE

        fun setMinCropResultSize(minCropResultWidth: Int, minCropResultHeight: Int): ActivityBuilder {
            minWidth = minCropResultWidth
            minHeight = minCropResultHeight
            return this
        }

        fun setMaxCropResultSize(maxCropResultWidth: Int, maxCropResultHeight: Int): ActivityBuilder {
            maxWidth = maxCropResultWidth
            maxHeight = maxCropResultHeight
            return this
        }

        /** Starts CropImageActivity so that its result reaches [fragment]'s onActivityResult. */
        fun start(context: Context, fragment: Fragment) {
            val intent = Intent(context, CropImageActivity::class.java)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_MIN_WIDTH, minWidth)
                .putExtra(EXTRA_MIN_HEIGHT, minHeight)
                .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                .putExtra(EXTRA_MAX_HEIGHT, maxHeight)
            @Suppress("DEPRECATION")
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    /**
     * The cropped image on success, or the error on failure. As with the library's Java getters,
     * reading the one that is absent fails (here with a NullPointerException).
     */
    class ActivityResult internal constructor(private val resultUri: Uri?, private val resultError: Exception?) {
        val uri: Uri
            get() = resultUri ?: throw NullPointerException("The crop result has no image")

        val error: Exception
            get() = resultError ?: throw NullPointerException("The crop result has no error")
    }
}
