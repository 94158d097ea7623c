package com.peldenix.swellandroid.ui.messages

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.Utils
import com.peldenix.swellandroid.ui.contact.ContactActivity

/*
 * Observers and listeners of MessagesFragment, the inbox of contact conversations.
 */

/**
 * A message coming in on a listed conversation plays the received sound.
 */
val newMessageReceivedObserver = Observer<Boolean> { if (it == true) Utils.playReceivedMessage() }

fun errorMessageObserver(fragment: MessagesFragment) = Observer<String> { fragment.showMessage(it) }

/**
 * Each emission rebuilds the list. A tap opens the conversation; stopping at the end of the list
 * loads the next page with the current filter and search.
 */
fun messagesObserver(context: Context, fragment: MessagesFragment) = Observer<ArrayList<Message>> { messages ->
    // A failed first page publishes no list.
    messages ?: return@Observer
    fragment.messageAdapter = MessageAdapter(messages.toTypedArray())
    fragment.messageAdapter.onItemClick = { message ->
        MessageChatParam.instance.message = message
        context.startActivity(Intent(context, MessageChatContactActivity::class.java))
    }
    fragment.root.findViewById<RecyclerView>(R.id.messageRecycleView).apply {
        adapter = fragment.messageAdapter
        scrollToPosition(fragment.lastItemShowed)
        // The list is rebuilt on every emission, so the previous listener is dropped first.
        clearOnScrollListeners()
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fragment.lastItemShowed = fragment.viewManager.findFirstCompletelyVisibleItemPosition()
                    fragment.fetchMessages(fragment.status, fragment.root.findViewById<EditText>(R.id.txtSearch).text, false)
                }
            }
        })
    }
}

/**
 * Enter in the search field fetches the current filter again, narrowed to the typed text.
 */
fun searchKeyListener(editText: EditText, fragment: MessagesFragment) = View.OnKeyListener { _, keyCode, event ->
    if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
        fragment.fetchMessages(fragment.status, editText.text, true)
        true
    } else false
}

fun newMessageClickListener(context: Context, fragment: MessagesFragment) = View.OnClickListener {
    fragment.closeOptions()
    context.startActivity(Intent(context, MessagesStartChatActivity::class.java))
}

fun contactsClickListener(context: Context, fragment: MessagesFragment) = View.OnClickListener {
    fragment.closeOptions()
    context.startActivity(Intent(context, ContactActivity::class.java))
}
