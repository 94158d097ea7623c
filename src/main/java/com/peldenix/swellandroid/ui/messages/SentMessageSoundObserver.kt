/*
 * A singleton LiveData observer that plays the sent-message sound on every change, whatever the
 * value, even null.
 */
package com.peldenix.swellandroid.ui.messages

import com.peldenix.swellandroid.Util.Utils

internal object SentMessageSoundObserver : androidx.lifecycle.Observer<Boolean> {
        override fun onChanged(it: Boolean?) {
            Utils.playSendedMessage()
        }
    }
