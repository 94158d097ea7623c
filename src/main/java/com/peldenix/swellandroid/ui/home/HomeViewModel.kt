/*
 * Exposes a fixed text as read-only LiveData, backed by a private MutableLiveData set at
 * construction.
 */
package com.peldenix.swellandroid.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
