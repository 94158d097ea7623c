/*
 * Builds a fresh MutableLiveData of MessagesUnreadCount per call; reading value before any set
 * gives null.
 */
package com.peldenix.swellandroid.ViewModel

import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.MessagesUnreadCount

object MessagesUnreadCountLiveData : () -> MutableLiveData<MessagesUnreadCount> {
    override fun invoke(): MutableLiveData<MessagesUnreadCount> {
        return MutableLiveData<MessagesUnreadCount>()
    }
}
