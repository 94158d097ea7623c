package com.peldenix.swellandroid.ui.messages

import android.os.Handler
import android.view.View

internal class MessageChatContactActivityOnCreateLambda6(
        val activity: MessageChatContactActivity
    ) : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            // Scrolls 500 ms later whether focus was gained or lost.
            Handler().postDelayed(MessageChatContactActivityOnCreateLambda6Runnable(this), 500)
        }
    }
