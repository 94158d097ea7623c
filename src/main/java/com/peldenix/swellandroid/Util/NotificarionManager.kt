/*
 * Receives Firebase Cloud Messaging pushes, and any message with a non-empty data payload posts a
 * local notification that opens ReviewDetailActivity with its parent stack. onMessageReceived only
 * logs the sender and the payloads, then hands off to handleNow. handleNow stores the application
 * context in SwellContext and builds the intent, pending intent, channel and notification from it.
 * A notification payload is only logged here. Any exception while building or posting is caught
 * and logged, so the callback does not throw.
 */
package com.peldenix.swellandroid.Util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder

import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ui.reviews.ReviewDetailActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificarionManager: FirebaseMessagingService() {
    val TAG = "NotificarionManager"

    /**
     * @see FirebaseMessagingService.onMessageReceived
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            // Only a data payload triggers this, and its contents are not passed on, so every such
            // message posts the same notification.
            handleNow()
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message notification body: ${it.body}")
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, token)

    }
    private fun handleNow() {
        Log.d(TAG, "Short lived task done")
        try {
            // A push can start the app with no screen open, so the context is set here too.
            SwellContext.setContext(applicationContext)
            val startActivityIntent = Intent(SwellContext.appContext, ReviewDetailActivity::class.java)
            val stackBuilder: TaskStackBuilder = TaskStackBuilder.create(SwellContext.appContext)
            stackBuilder.addNextIntentWithParentStack(startActivityIntent)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across messages
            // instead of creating a new one each time.
            val startActivityPendingIntent: PendingIntent? = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Channel id "1" must match the channel created below, because on Android O and later
            // a notification on an unknown channel is not shown.
            val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(
                SwellContext.appContext,
                "1"
            )
            notificationBuilder.setContentIntent(startActivityPendingIntent)
            notificationBuilder.setSmallIcon(R.drawable.ico_swell)
            val mNotificationManager = NotificationManagerCompat.from(
                SwellContext.appContext
            )
            // Creating an existing channel again changes nothing, so this runs on every message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mNotificationManager.createNotificationChannel(
                NotificationChannel("1", SwellContext.appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
            // The fixed id 1 makes each new message replace the previous notification instead of
            // adding another.
            mNotificationManager.notify(1, notificationBuilder.build())

        }catch(e: Exception) {
            Log.e(TAG, e.localizedMessage)
        }
    }
    private fun scheduleJob() {
        TODO("Not yet implemented")
    }
}
