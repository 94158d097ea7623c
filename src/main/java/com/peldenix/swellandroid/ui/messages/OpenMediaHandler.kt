/*
 * Opens the media of a tapped chat message in another app. A null message, or a mediaType other
 * than image, video or pdf, starts nothing. Each of the three known types gets its own ACTION_VIEW
 * intent, which is started from the activity of the observer passed in.
 */
package com.peldenix.swellandroid.ui.messages

import android.content.Intent
import android.net.Uri
import com.peldenix.swellandroid.Model.Message

internal class OpenMediaHandler(val outer: MessageListObserver) : ((Message?) -> Unit) {
        override fun invoke(msg: Message?) {
            if (msg != null) {
                var intentView = Intent()
                intentView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // msg.text is parsed as the media URI, and the MIME type comes from mediaType.
                when (msg.mediaType) {
                    "image" -> intentView = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(Uri.parse(msg.text), "image/*")
                    }
                    "video" -> intentView = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(Uri.parse(msg.text), "video/mp4")
                    }
                    "pdf" -> intentView = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(Uri.parse(msg.text), "application/pdf")
                    }
                    // Other types have nothing to open.
                    else -> return
                }
                // Reached only after one of the three branches has replaced intentView with its
                // ACTION_VIEW intent.
                outer.activity.startActivity(intentView)
            }
        }
    }
