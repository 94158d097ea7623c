/*
 * Each call builds a new MutableLiveData for String messages, with no value set.
 */
package com.peldenix.swellandroid.ViewModel

import androidx.lifecycle.MutableLiveData

object ErrorMessageLiveData : () -> MutableLiveData<String> {
    override fun invoke(): MutableLiveData<String> {
        return MutableLiveData<String>()
    }
}
