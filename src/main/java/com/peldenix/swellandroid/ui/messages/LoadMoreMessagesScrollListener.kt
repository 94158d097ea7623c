package com.peldenix.swellandroid.ui.messages

import androidx.recyclerview.widget.RecyclerView

class LoadMoreMessagesScrollListener(val outer: MessageListObserver, val messages: ArrayList<*>): RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Runs only when scrolling stops and isLoading is known to be false. A null loading
            // value skips loading.
            if (recyclerView.canScrollVertically(2) && newState == RecyclerView.SCROLL_STATE_IDLE && outer.activity.viewModel.isLoading.value == false) {
                // Load more messages once the last item is fully visible
                if (outer.activity.viewManagerMessages.findLastCompletelyVisibleItemPosition() == messages.size - 1) {
                    // Records the last fully visible position before loadMessages runs.
                    outer.activity.lastItemShowed = outer.activity.viewManagerMessages.findLastCompletelyVisibleItemPosition()
                    outer.activity.loadMessages()
                }
            }
        }
    }
