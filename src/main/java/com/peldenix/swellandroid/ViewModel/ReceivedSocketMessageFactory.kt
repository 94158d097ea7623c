/*
 * Acts as a function that returns a new, valueless Boolean MutableLiveData on every call.
 */
package com.peldenix.swellandroid.ViewModel

import androidx.lifecycle.MutableLiveData

internal object ReceivedSocketMessageFactory : () -> MutableLiveData<Boolean> {
    override fun invoke(): MutableLiveData<Boolean> = MutableLiveData()
}
