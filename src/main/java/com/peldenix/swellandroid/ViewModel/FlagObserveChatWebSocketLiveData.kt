/*
 * Each call returns a new MutableLiveData of Boolean with no value set yet.
 */
package com.peldenix.swellandroid.ViewModel

import androidx.lifecycle.MutableLiveData

object FlagObserveChatWebSocketLiveData : () -> MutableLiveData<Boolean> {
    override fun invoke(): MutableLiveData<Boolean> {
        return MutableLiveData<Boolean>()
    }
}
