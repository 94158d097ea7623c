/*
 * Loads origins through DataServiceOrigin and exposes loading and error state as LiveData for the
 * UI. fetchOrigins sets isLoading on the calling thread, so it must run on the main thread, as
 * must construction, because LiveData.value can only be set there. The service callback then
 * switches to the main dispatcher to store the result or the error and clear isLoading.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.Origins
import com.peldenix.swellandroid.Service.DataServiceOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OriginViewModel(private var context: Context) {
    var origins: Origins? = null
    val isLoading: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val errorMessage: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    private var dataService: DataServiceOrigin = DataServiceOrigin()

    init {
        isLoading.value = false
    }

    fun fetchOrigins(resetPaging: Boolean = false) {
        this.isLoading.value = true
        dataService.requestFetchOrigin(context) { origins: Origins?, error: String? ->
            // Update View (UI updates)
            GlobalScope.launch {
                // Switching to Main lets the LiveData setters run even when the callback arrives
                // on a background thread.
                withContext(Dispatchers.Main) {
                    if (error != null) {
                        errorMessage.value = error
                    } else {
                        // With no error and null origins, the previously loaded origins stay in
                        // place.
                        origins?.let {
                            this@OriginViewModel.origins = it
                        }
                    }
                    isLoading.value = false
                }
            }
        }
    }  
}
