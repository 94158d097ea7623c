/*
 * Handles the end of an attachment send: an error text produces a toast, and otherwise the
 * activity's pending send parameters are reset and the input box is cleared.
 */
package com.peldenix.swellandroid.ui.messages

import android.net.Uri
import android.widget.EditText
import android.widget.Toast
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.R

internal class AttachmentSentCallback(
    val fileData: ByteArray?, val uri: Uri?,
    val activity: MessageChatContactActivity
) : (Message?, String?) -> Unit {
    override fun invoke(message: Message?, errorMessage: String?) {
        // Only a non-null error counts as failure, so a null message with a null error is treated
        // as success.
        if (errorMessage != null) {
            Toast.makeText(activity, "Error : $errorMessage", Toast.LENGTH_SHORT).show()
        } else {
            activity.resetParam()
            activity.findViewById<EditText>(R.id.txtMessage).setText("")
        }
    }
}
