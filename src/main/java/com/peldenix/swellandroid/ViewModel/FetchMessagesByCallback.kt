package com.peldenix.swellandroid.ViewModel

import com.peldenix.swellandroid.Model.MessageData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FetchMessagesByCallback(
    private val viewModel: MessageViewModel
) : Function2<MessageData?, String?, Unit> {
    override operator fun invoke(reponseData: MessageData?, error: String?) {
        // Set on the calling thread before the coroutine starts, even to null on error.
        viewModel.messageData = reponseData

        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                viewModel.isLoading.value = false
                error?.let {
                    viewModel.appendMessageOnChat()
                    viewModel.errorMessage.value = error
                } ?: run {
                    val messageData = viewModel.messageData
                    val newMessages = messageData?.data

                    if (messageData != null && newMessages != null) {
                        // A null result means there was no list yet, so this page starts it.
                        if (viewModel.allMessages?.addAll(ArrayList(newMessages)) == null)
                            viewModel.allMessages =
                                ArrayList(newMessages) //create the list if it doesn't exist yet

                        // The temporary id -1 message from send() is dropped once real messages
                        // arrive. Every message must have a non-null id, or this throws.
                        viewModel.removeTempMessageOnAllMessages()

                        if (viewModel.receivedMessageIds == null) {
                            viewModel.receivedMessageIds = ArrayList()
                        }
                        // Fetched ids let parseDataSocket drop a live copy of the same message.
                        viewModel.receivedMessageIds!!.addAll(
                            newMessages.map { message ->
                                message.id!!
                            }
                        )
                        viewModel.appendMessageOnChat()
                    } else {
                        // A null messageData also leaves links.next null, so isFinished is set
                        // below.
                        viewModel.errorMessage.value = "Not found messages"
                    }

                    //No more messages, set true the isFinished flag
                    if (viewModel.messageData?.links?.next == null) {
                        viewModel.isFinished.value = true
                    }
                }
            }
        }
    }
}
