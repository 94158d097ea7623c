/*
 * Posted by ScrollOnFocusChangeListener; when it runs, scrolls the activity to its last message.
 */
package com.peldenix.swellandroid.ui.messages

internal class ScrollToLastMessageRunnable(
    val outer: ScrollOnFocusChangeListener
) : Runnable {
    override fun run() {
        outer.activity.scroolToLastMessage()
    }
}
