/*
 * Posts a sequence through DataServiceSequence and reports progress and outcome through LiveData
 * fields for observers: isLoading turns true when a send starts and false when the service
 * callback arrives, and in between either errorMessage or sequenceSent is set.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.peldenix.swellandroid.Model.Campaign
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.Model.SequencePostData
import com.peldenix.swellandroid.Service.DataServiceSequence

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SequenceViewModel(private var context: Context) {
    private var service = DataServiceSequence()
    val contact by lazy { MutableLiveData<Contact>() }
    val location by lazy { MutableLiveData<Location>() }
    val campaign by lazy { MutableLiveData<Campaign>() }
    val isLoading by lazy { MutableLiveData<Boolean>() }
    val sequenceSent by lazy { MutableLiveData<Boolean>() }
    val errorMessage by lazy { MutableLiveData<String>()}

    init {
        // The flags get defined starting values so observers see false before any send; setting
        // value directly means construction must happen on the main thread.
        isLoading.value = false
        sequenceSent.value = false
    }

    fun sendSequence(sequence: SequencePostData) {
        isLoading.value = true
        service.postSequence(sequence, context) { invite, error ->
            GlobalScope.launch {
                // The service callback may run off the main thread, and LiveData's value setter
                // requires the main thread.
                withContext(Dispatchers.Main) {
                    if(error != null) {
                        errorMessage.value = error
                    } else {
                        sequenceSent.value = true
                    }
                    // Runs after either branch, so loading ends on both success and error.
                    isLoading.value = false
                }
            }
        }
    }
}
