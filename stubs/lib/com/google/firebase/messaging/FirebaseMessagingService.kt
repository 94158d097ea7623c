// Stand-in for FirebaseMessagingService of firebase-messaging (which needs an initialised
// FirebaseApp, which does not exist under Robolectric): a plain Service whose callbacks do nothing
// until a subclass overrides them. Nothing delivers messages; a test calls onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {
    }

    open fun onNewToken(token: String) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
