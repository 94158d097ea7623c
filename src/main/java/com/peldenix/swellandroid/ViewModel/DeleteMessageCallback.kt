/*
 * Receives a delete result as a success flag and optional error, and passes both with the
 * completion to performDelete in a new coroutine, error before success.
 */
package com.peldenix.swellandroid.ViewModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeleteMessageCallback(private val viewModel: MessageViewModel, private val completion: (Boolean) -> Any) :
    Function2<Boolean, String?, Unit> {
    override operator fun invoke(success: Boolean, error: String?) {
        GlobalScope.launch { //Use global scope
            viewModel.performDelete(completion, error, success)
        }
    }
}
