/*
 * Runnable that jumps the given RecyclerView to its first item.
 */
package com.peldenix.swellandroid.ui.messages

import androidx.recyclerview.widget.RecyclerView

class ScrollToTop(private val recyclerView: RecyclerView) : Runnable {
        override fun run() {
            recyclerView.scrollToPosition(0)
        }

}
