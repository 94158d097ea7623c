/*
 * Rebuilds the chat list each time the observed message list changes. Every emission gets a fresh
 * adapter built from an array copy of the list, with share, open-media and copy handlers that
 * receive this observer. The adapter is attached to the chat RecyclerView, which is scrolled to
 * the activity's saved position and given a load-more listener over the same list. The message in
 * MessageChatParam then decides whether the activity disables sending. Any exception is printed
 * and logged rather than rethrown.
 */
package com.peldenix.swellandroid.ui.messages

import android.util.Log
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.hasOneDayPassed

class MessageListObserver(val activity: MessageChatContactActivity) : Observer<ArrayList<Message>> {
    override fun onChanged(messages: ArrayList<Message>) {
        try {
            activity.messageAdapter = MessageChatAdapter(messages.toTypedArray())
            activity.messageAdapter.notifyDataSetChanged()
            activity.messageAdapter.onShareClick = ShareMessageHandler(this)
            activity.messageAdapter.onItemClick = OpenMediaHandler(this)
            activity.messageAdapter.onLongPress = CopyTextHandler(this)

            activity.findViewById<RecyclerView>(R.id.messageChatRecycleView).setHasFixedSize(true)
            activity.findViewById<RecyclerView>(R.id.messageChatRecycleView).adapter = activity.messageAdapter
            // Restores the position stored in activity.lastItemShowed after the adapter is
            // replaced.
            activity.findViewById<RecyclerView>(R.id.messageChatRecycleView).scrollToPosition(activity.lastItemShowed)
            // The listener holds this emission's list, so the previous one is dropped first.
            activity.findViewById<RecyclerView>(R.id.messageChatRecycleView).clearOnScrollListeners()
            activity.findViewById<RecyclerView>(R.id.messageChatRecycleView).addOnScrollListener(LoadMoreMessagesScrollListener(this, messages))

            // for Facebook page conversations, disables sending once a day has passed since the first message's date
            if (MessageChatParam.instance.message?.facebookPage?.toLong() != null) {
                // first() throws on an empty list, and the catch below only logs it, so neither
                // send check runs in that case.
                val lastMessage = messages.first()
                val dateSent = lastMessage.dateSent
                if (dateSent != null) {
                    if (dateSent.hasOneDayPassed) {
                        activity.disableSendMessage(
                                "You’re not allowed to send a message to this conversation " +
                                        "because you didn’t respond within 24 hours."
                        )
                    }
                    // Any page conversation with a sent date returns here whether or not sending
                    // was disabled. The phone-number check below therefore runs only when dateSent
                    // is null or no page is set.
                    return
                }
            }

            // disables sending a message if the contact doesn't have a phone number
            if(MessageChatParam.instance.message?.contact?.phoneNumber == null) {
                activity.disableSendMessage("To send a message, the contact must have a phone number.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Error", e.localizedMessage)
        }
    }
}
