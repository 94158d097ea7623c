/*
 * Copies a chat message's text to the system clipboard and confirms with a toast. It takes a
 * possibly null message and reaches the activity through the MessageListObserver it holds.
 */
package com.peldenix.swellandroid.ui.messages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.peldenix.swellandroid.Model.Message

internal class CopyTextHandler(val outer: MessageListObserver) : ((Message?) -> Unit){
        override fun invoke(msg: Message?) {
            if (msg != null)

                // Only a mediaType of exactly "text" is copied; a null message or any other media
                // type does nothing and shows no toast.
                when (msg.mediaType) {
                    "text" -> {
                        val clipboard =
                            outer.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("text", msg.text)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(
                            outer.activity, "Text copied to clipboard",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
        }
    }
