package com.peldenix.swellandroid

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.ViewModel.CurrentUser
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.StandInServer

const val DEMO_USER = "demo@swell.test"
const val DEMO_PASSWORD = "demo1234"

/**
 * Runs the main looper until cond holds: the app's replies arrive on OkHttp threads and are
 * posted to the main thread.
 */
fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** A fresh stand-in store and no signed-in user left over from another test. */
fun freshServer() {
    StandInServer.start()
    StandInServer.reset()
    CurrentUser.user = null
    CurrentUser.logOff = false
    CurrentUser.team.value = null
}

/** Starts the app as Android does and fills in the login form. */
fun startAndLogIn(username: String = DEMO_USER, password: String = DEMO_PASSWORD): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.txtLoginUsername).setText(username)
    activity.findViewById<EditText>(R.id.txtLoginPassword).setText(password)
    activity.findViewById<View>(R.id.btnLogin).performClick()
    return activity
}

/** Signs in with the sample account against a fresh stand-in and waits for the main screen. */
fun signIn(): MainActivity {
    freshServer()
    val activity = startAndLogIn()
    waitUntil { activity.findViewById<View>(R.id.nav_view) != null && CurrentUser.team.value != null }
    return activity
}

/** The activity that `from` started last, created and resumed as Android does. */
fun <T : Activity> startedBy(from: Activity, cls: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent?.component?.className)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Pauses and resumes `activity`, as Android does when a screen it started closes. */
fun returnTo(activity: Activity) {
    ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, activity, "performPause")
    ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, activity, "performResume",
        ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(String::class.java, "test"))
    waitUntil { true }
}

/** How many scroll listeners `list` holds: each list a screen shows again must replace its paging listener. */
fun scrollListeners(list: RecyclerView) = ReflectionHelpers.getField<List<*>?>(list, "mScrollListeners")?.size ?: 0

/** The row view of `position`, scrolled into view. */
fun rowAt(list: RecyclerView, position: Int): View {
    list.scrollToPosition(position)
    waitUntil { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}
