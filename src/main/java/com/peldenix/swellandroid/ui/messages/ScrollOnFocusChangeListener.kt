/*
 * On any focus change, gained or lost, schedules a scroll to the last message 500 ms later on the
 * current thread's looper.
 */
package com.peldenix.swellandroid.ui.messages

import android.os.Handler
import android.view.View

internal class ScrollOnFocusChangeListener(
        val activity: MessageChatContactActivity
    ) : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            Handler().postDelayed(ScrollToLastMessageRunnable(this), 500)
        }
    }
