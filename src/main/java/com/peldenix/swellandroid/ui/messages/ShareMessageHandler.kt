/*
 * Shares a chat message by building a send intent with the message text and a MIME type chosen
 * from its media type. It then either opens the web chat origin page or shows the share chooser. A
 * null message only gives an error toast.
 */
package com.peldenix.swellandroid.ui.messages

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.Model.MessageType

internal class ShareMessageHandler(val outer: MessageListObserver) : ((Message?) -> Unit) {
        override fun invoke(msg: Message?) {
            if (msg != null) {
                val intentToSend = Intent(Intent.ACTION_SEND)
                intentToSend.putExtra(Intent.EXTRA_TEXT, msg.text)

                // Any other or null media type falls back to text/plain; for example, "audio" is
                // shared as plain text.
                when (msg.mediaType) {
                    "image" -> intentToSend.type = "image/*"
                    "video" -> intentToSend.type = "video/*"
                    "pdf" -> intentToSend.type = "application/pdf"
                    else -> intentToSend.type = "text/plain"
                }
                // For a message of type To with a non-blank origin URL, the origin page is opened
                // in a viewer instead, and the prepared send intent is not used.
                if (msg.messageType == MessageType.To.value && !msg.webchatOriginUrl.isNullOrBlank()) {
                    val intentToWeb = Intent(Intent.ACTION_VIEW)
                    intentToWeb.data = Uri.parse(msg.webchatOriginUrl)
                    outer.activity.startActivity(intentToWeb)
                } else
                    outer.activity.startActivity(Intent.createChooser(intentToSend, "Share To:"))
            } else
                Toast.makeText(
                    outer.activity, "Error : No message to share",
                    Toast.LENGTH_SHORT
                ).show()
        }
    }
