/*
 * Each call creates a new MutableLiveData for an ArrayList of Message; its value stays null until
 * set.
 */
package com.peldenix.swellandroid.ViewModel

import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.Message
import java.util.ArrayList

object MessagesLiveData : () -> MutableLiveData<ArrayList<Message>> {
    override fun invoke(): MutableLiveData<ArrayList<Message>> {
        return MutableLiveData<ArrayList<Message>>()
    }
}
