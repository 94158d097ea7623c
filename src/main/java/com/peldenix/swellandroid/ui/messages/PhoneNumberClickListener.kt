package com.peldenix.swellandroid.ui.messages

import android.view.View
import com.peldenix.swellandroid.Model.Message

internal class PhoneNumberClickListener(
        val phoneNumber: String, val message: Message, val activity: MessageChatContactActivity
    ) : View.OnClickListener {
        /**
         * Same action as PhoneIconClickListener. The number is fixed at
         * construction.
         */
        override fun onClick(v: View?) {
            activity.phoneCall(phoneNumber)
        }
    }
