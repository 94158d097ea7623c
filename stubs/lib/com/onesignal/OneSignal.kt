// Stand-in for OneSignal 3.x (com.onesignal:OneSignal, which needs the old support library and
// cannot run under Robolectric): the init chain MainActivity calls. It does nothing.
package com.onesignal

import android.content.Context

object OneSignal {

    enum class OSInFocusDisplayOption {
        Notification
    }

    fun startInit(context: Context): Builder = Builder()

    class Builder internal constructor() {
        fun inFocusDisplaying(displayOption: OSInFocusDisplayOption): Builder = this

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean): Builder = this

        fun init() {
        }
    }
}
