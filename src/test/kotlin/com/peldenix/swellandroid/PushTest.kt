/*
 * Tests for push handling. The first checks that the Firebase token reaches StandInServer's device
 * list and appears in the debug mail that a long press on the profile image starts. The second
 * drives the NotificarionManager service directly, with the static context cleared, and reads the
 * posted notifications through the NotificationManager shadow.
 */
package com.peldenix.swellandroid

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.peldenix.swellandroid.Util.NotificarionManager
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ui.reviews.ReviewDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun tokenReachesTheStandInAndTheDebugInfo() {
        val main = signIn()
        // The !! fails the test at once if no token is available.
        val token = FirebaseInstanceId.getInstance().token!!
        waitUntil { synchronized(StandInServer.store) { StandInServer.store.devices.any { it.identifier == token } } }
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        waitUntil { main.findViewById<View>(R.id.imgProfile) != null }
        main.findViewById<View>(R.id.imgProfile).performLongClick()
        @Suppress("DEPRECATION")
        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(token))
    }

    @Test
    fun onlyADataMessageNotifiesAndItOpensTheReviewDetail() {
        // A push can start the app with no screen open: no context is set yet.
        SwellContext::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        val service = Robolectric.setupService(NotificarionManager::class.java)
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        service.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("no data")))
        // A message with only a notification part posts nothing.
        assertEquals(0, notifications.allNotifications.size)
        service.onMessageReceived(RemoteMessage(data = mapOf("review" to "1")))
        // single() fails unless exactly one notification was posted by the data message.
        val posted = notifications.allNotifications.single()
        assertEquals("1", posted.channelId)
        // The channel must exist on the manager as well as be named by the notification.
        assertEquals("1", manager.getNotificationChannel("1")?.id)
        // The review detail opens over its parent, so Back leads to the main screen.
        assertEquals(listOf(MainActivity::class.java.name, ReviewDetailActivity::class.java.name),
            shadowOf(posted.contentIntent).savedIntents.map { it.component!!.className })
    }
}
