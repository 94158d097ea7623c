/*
 * Handles a click that flips the shared chat message between open and closed. It first clicks the
 * cancel button, then reads the message from MessageChatParam. It asks the view model to apply the
 * opposite status to the message's contact, and ArchiveToggleResultCallback reports the outcome.
 * Nothing happens when the message or its contact is null.
 */
package com.peldenix.swellandroid.ui.messages

import android.view.View
import android.widget.Button
import com.peldenix.swellandroid.Model.Status
import com.peldenix.swellandroid.R

internal class ArchiveToggleClickListener(val activity: MessageChatContactActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.findViewById<Button>(R.id.btnCancel).performClick()
            val message = MessageChatParam.instance.message
            if (message != null) {
                val contact = message.contact
                if (contact != null) {
                    // Toggle between open and closed (archived)
                    val newStatus: Status
                    // Only Open becomes Close; any other stored status, including an unknown
                    // value, becomes Open.
                    if (message.status == Status.Open.value)
                        newStatus = Status.Close
                    else
                        newStatus = Status.Open
                    activity.viewModel.alterMessagesStatus(
                        newStatus,
                        contact, ArchiveToggleResultCallback(
                            newStatus,
                            message,
                            this
                        )
                    )
                }
            }
        }
    }
