/*
 * Checks under Robolectric that the application object is App and that a freshly built
 * MainActivity shows the login screen: both credential fields, the login button, the loading view
 * and the logo.
 */
package com.peldenix.swellandroid

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun startsOnTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // before the views are looked up.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.txtLoginUsername))
        assertNotNull(activity.findViewById<EditText>(R.id.txtLoginPassword))
        assertNotNull(activity.findViewById<Button>(R.id.btnLogin))
        assertNotNull(activity.findViewById<android.view.View>(R.id.viewLoading))
        assertNotNull(activity.findViewById<ImageView>(R.id.imgLogoLogin))
    }
}
