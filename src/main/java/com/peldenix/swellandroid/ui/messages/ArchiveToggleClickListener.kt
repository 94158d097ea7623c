package com.peldenix.swellandroid.ui.messages

import android.view.View
import android.widget.Button
import com.peldenix.swellandroid.Model.Status
import com.peldenix.swellandroid.R

internal class ArchiveToggleClickListener(val activity: MessageChatContactActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Clicks the cancel button first, as if the user had pressed it.
            activity.findViewById<Button>(R.id.btnCancel).performClick()
            // Does nothing when there is no current message or it has no contact.
            var messageInlined = MessageChatParam.instance.message
            if (messageInlined != null) {
                var cntInlined = messageInlined!!.contact
                if (cntInlined != null) {
                    // Toggle between open and closed (archived)
                    val tempStatus: Status
                    // Open becomes Close; every other status value becomes Open.
                    if (messageInlined!!.status == Status.Open.value)
                        tempStatus = Status.Close
                    else
                        tempStatus = Status.Open
                    // The change is requested for the contact. The callback gets the message so it
                    // can compare the old status before updating it.
                    activity.viewModel.alterMessagesStatus(
                        tempStatus,
                        cntInlined, ArchiveToggleResultCallback(
                            tempStatus,
                            messageInlined,
                            this
                        )
                    )
                }
            }
        }
    }
