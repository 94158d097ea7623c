/*
 * Drives sign-in through MainActivity against StandInServer. A good sign-in titles the action bar
 * with the current team and fills the contact repository. A wrong password leaves the login form
 * up with an error toast. A later start signs in without input, and a start carrying the "logoff"
 * extra stays on the login screen.
 */
package com.peldenix.swellandroid

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.peldenix.swellandroid.ViewModel.CurrentUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun signInShowsTheTeamAndSyncsContacts() {
        val activity = signIn()
        val title = activity.supportActionBar!!.customView.findViewById<TextView>(R.id.txtTitleActionBar)
        // The title is filled in after the sign-in answer arrives, so it is polled rather than
        // read at once.
        waitUntil { title.text.isNotEmpty() }
        assertEquals(CurrentUser.team.value!!.team, title.text.toString())
        val teamId = CurrentUser.team.value!!.id.toString()
        // Contacts sync in the background; this passes once getContacts returns any contact for
        // the current team's id.
        waitUntil { App.repositoryContact.getContacts("", teamId).isNotEmpty() }
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysOnLogin() {
        freshServer()
        val activity = startAndLogIn(password = "wrong-password")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("credentials"))
        assertNotNull(activity.findViewById<View>(R.id.btnLogin))
        // The tests treat nav_view, the bottom navigation, as the mark of the signed-in screen, so
        // it must be absent here.
        assertNull(activity.findViewById<View>(R.id.nav_view))
    }

    @Test
    fun nextStartSignsInByItself() {
        signIn()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { again.findViewById<View>(R.id.nav_view) != null }
    }

    @Test
    fun logoffStartShowsTheLogin() {
        signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("logoff", true)
        val again = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The fixed pause gives an automatic sign-in time to begin before the loading flag and
        // nav_view are checked.
        Thread.sleep(1500)
        waitUntil { true }
        // A null or false isLoading passes; only true fails.
        assertFalse(again.viewModel.isLoading.value == true)
        assertNull(again.findViewById<View>(R.id.nav_view))
    }
}
