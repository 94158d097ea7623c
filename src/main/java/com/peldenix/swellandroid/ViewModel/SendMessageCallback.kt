/*
 * Handles the result of a message send by updating MessageViewModel on the main thread and then
 * passing the reply on to the caller's completion. A returned message is added to allMessages only
 * when facebookPage is non-null. An error removes the temporary message and sets errorMessage,
 * while a send with no error sets newMessageSended.
 */
package com.peldenix.swellandroid.ViewModel

import android.util.Log
import com.peldenix.swellandroid.Model.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SendMessageCallback(
    private val viewModel: MessageViewModel,
    private val facebookPage: Long?,
    private val completion: (Message?, String?) -> Unit
) : (Message?, String?) -> Unit {
    override fun invoke(response: Message?, error: String?) {
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                response?.let { newMessage ->
                    facebookPage?.let { viewModel.appendMessageOnAllMessages(newMessage) }
                }
                // The chat is refreshed here and again after removing the temporary message on
                // error.
                viewModel.appendMessageOnChat()
                viewModel.isSendingMessage.value = false
                error?.let {
                    viewModel.removeTempMessageOnAllMessages()
                    viewModel.appendMessageOnChat()
                    viewModel.errorMessage.value = it
                    Log.e(viewModel.TAG, "Api Error: $error")
                } ?: run {
                    viewModel.newMessageSended.value = true
                }
                // The caller's completion runs last, on the main thread, after every view model
                // update above.
                completion.invoke(response, error)
            }
        }
    }
}
