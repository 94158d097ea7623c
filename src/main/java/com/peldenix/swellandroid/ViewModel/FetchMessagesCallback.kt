/*
 * Handles the reply to a message fetch, moving to the main thread before touching the view model's
 * LiveData. It first clears the loading flag and records urlNext as requested. An error
 * republishes the held messages and reports the error. A reply with data sets the web-socket flag,
 * stores the response, appends its messages, publishes the list and passes it to observeList. A
 * null reply or null data only logs and sets an error message.
 */
package com.peldenix.swellandroid.ViewModel

import android.util.Log
import com.peldenix.swellandroid.Model.MessageData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FetchMessagesCallback(private val viewModel: MessageViewModel, val urlNext: String) :
    Function2<MessageData?, String?, Unit> {
    override operator fun invoke(reponseData: MessageData?, error: String?) {
        GlobalScope.launch { // launch a new coroutine and continue
            // LiveData.value may only be set on the main thread, hence this switch.
            withContext(Dispatchers.Main) {
                viewModel.isLoading.value = false
                viewModel.urlRequested?.add(urlNext) //add the urlNext to urlRequested if the list exists
                if (error != null) {
                    // Republishing the held list lets observers refresh even when the fetch
                    // failed.
                    viewModel.messages.value = viewModel.allMessages
                    viewModel.errorMessage.value = error

                    Log.e(viewModel.TAG, "API error. $error")
                    return@withContext
                }

                reponseData?.let { response ->
                    response.data?.let { result ->
                        viewModel.flagObserveChatWebSocket.value = true

                        viewModel.messageData = response
                        // If allMessages is null, ?. yields null and the list is built from result
                        // instead; 40 held plus 20 fetched gives 60.
                        if (viewModel.allMessages?.addAll(ArrayList(result)) == null) {
                            viewModel.allMessages = ArrayList(result)
                        }
                        viewModel.messages.value = viewModel.allMessages

                        viewModel.allMessages?.let { viewModel.observeList(it) } ?: run {
                            Log.e(
                                viewModel.TAG, "reponseData.data Error"
                            )
                            viewModel.errorMessage.value =
                                "An error happened, check if it is with the selected team"
                        }

                    } ?: run {
                        Log.e(viewModel.TAG, "reponseData.data Error")
                        viewModel.errorMessage.value = "An error happened, check if it is with the selected team"
                    }
                } ?: run {
                    Log.e(viewModel.TAG, "reponseData Error")
                    viewModel.errorMessage.value = "An error happened, check if it is with the selected team"
                }
            }
        }
    }
}
