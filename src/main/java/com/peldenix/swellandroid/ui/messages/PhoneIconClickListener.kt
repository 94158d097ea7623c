/*
 * When the phone icon is clicked, starts a phone call through the activity to the number fixed at
 * construction.
 */
package com.peldenix.swellandroid.ui.messages

import android.view.View
import com.peldenix.swellandroid.Model.Message

internal class PhoneIconClickListener(
        val phoneNumber: String, val message: Message, val activity: MessageChatContactActivity
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.phoneCall(phoneNumber)
        }
    }
