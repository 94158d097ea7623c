package com.peldenix.swellandroid.ui.messages

import android.view.View
import com.peldenix.swellandroid.Model.Message

internal class MessageChatContactActivityOnCreateLambda5(
        val phoneNumber: String, val message: Message, val activity: MessageChatContactActivity
    ) : View.OnClickListener {
        /**
         * Same action as MessageChatContactActivityOnCreateLambda4. The number is fixed at
         * construction.
         */
        override fun onClick(v: View?) {
            activity.phoneCall(phoneNumber)
        }
    }
