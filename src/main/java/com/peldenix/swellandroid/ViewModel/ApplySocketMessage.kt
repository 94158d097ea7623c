/*
 * Applies a chat message pushed over the web socket to MessageViewModel's state on the main
 * thread. When flagObserveChatWebSocket is true, the entry whose contact matches the incoming
 * message's contact id is removed from allMessages, and the new message is put at the front with
 * that contact. Otherwise the message is appended through appendMessageOnAllMessages. In both
 * cases the function then updates newMessageReceived, recounts unread messages and records the
 * message id in receivedMessageIds.
 */
package com.peldenix.swellandroid.ViewModel

import android.util.Log
import com.peldenix.swellandroid.Model.MessageSocket
import com.peldenix.swellandroid.Model.MessageType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MessageViewModel.applySocketMessage(messageSocket: MessageSocket) {
    withContext(Dispatchers.Main) {
        // Any temporary message is removed first, before the list is scanned or appended to.
        removeTempMessageOnAllMessages()
        // The !! throws if flagObserveChatWebSocket holds no value.
        if (flagObserveChatWebSocket.value!!) {
            allMessages?.let {
                try {
                    var index = 0
                    // A copy is walked, since the matching conversation is moved within the list.
                    for (message in ArrayList(it)) {
                        message.contact?.let { contact ->
                            if (messageSocket.message?.contactID != null) {
                                val newMessageContactID: Long = messageSocket.message?.contactID!!
                                // Move the conversation of the incoming message to the top
                                if (contact.id == newMessageContactID) {
                                    try {
                                        // The new message takes the existing contact object, then
                                        // replaces the old entry at index 0.
                                        messageSocket.message?.let { newMessage ->
                                            newMessage.contact = contact
                                            it.remove(message)
                                            it.add(0, newMessage)
                                        }
                                        // The chat is refreshed once for each matching entry,
                                        // right after that entry is moved.
                                        appendMessageOnChat()
                                    } catch (error: Exception) {
                                        Log.e("ERROR ", " >> ${index}")
                                    }

                                }
                            }

                        }
                        index += 1
                    }
                    // isLoading is cleared only on this branch, and only when allMessages is
                    // non-null and the loop finishes.
                    isLoading.value = false
                } catch (e: java.lang.Exception) {
                    Log.e(TAG, e.localizedMessage.toString())
                }

            }
        } else {
            // No matching is done on this branch; the message is always appended, and
            // receivedSocketMessage marks that a socket message arrived.
            receivedSocketMessage.value = true
            messageSocket.message?.let {
                appendMessageOnAllMessages(it)
                appendMessageOnChat()
            }
        }
        // Only messages whose type equals MessageType.To.value raise newMessageReceived.
        if (messageSocket.message?.messageType == MessageType.To.value) {
            newMessageReceived.value = true
        }
        // Unread messages are counted after the list has changed, whichever branch ran.
        countUnreadMessages()
        messageSocket.message?.id?.let {
            receivedMessageIds?.add(it)
        }

    }
}
