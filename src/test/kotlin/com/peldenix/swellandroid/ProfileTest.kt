/*
 * Robolectric tests for the profile tab of MainActivity. Each test first calls signIn, which
 * resets StandInServer and CurrentUser, and then checks both the screen and StandInServer.store.
 * openProfile selects the tab. changePassword fills the password dialog's fields in layout order
 * and confirms it. logOut taps logout and returns the intent the app starts next. Store reads lock
 * on the store object itself, as demo() does.
 */
package com.peldenix.swellandroid

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peldenix.swellandroid.ViewModel.CurrentUser
import de.adorsys.android.securestoragelibrary.SecurePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * A getter, so every use reads StandInServer.store at that moment rather than a value captured
     * when the test object was built.
     */
    private val store get() = StandInServer.store
    /**
     * Looked up again on each call, so a polling condition sees the saved password; first throws
     * NoSuchElementException if no user has the demo email.
     */
    private fun demo() = synchronized(store) { store.users.first { it.email == DEMO_USER } }

    private fun openProfile(main: MainActivity) {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        // The tab switch builds its view asynchronously, so the logout button's presence is the
        // signal that the profile screen is ready.
        waitUntil { main.findViewById<View>(R.id.btnProfileLogout) != null }
    }

    /**
     * Depth-first in child order: an EditText gives itself, a ViewGroup gives its children's
     * results in turn, and any other view gives an empty list.
     */
    private fun View.editTexts(): List<EditText> =
        if (this is EditText) listOf(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).editTexts() } } ?: emptyList()

    private fun changePassword(main: MainActivity, vararg texts: String) {
        main.findViewById<View>(R.id.btnProfileUpdate).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // zip stops at the shorter list, so surplus texts or fields are left alone; the callers
        // pass the current password, then the new one twice, which relies on the fields having
        // that order in the layout.
        dialog.window!!.decorView.editTexts().zip(texts).forEach { (field, text) -> field.setText(text) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Logs out from the profile and returns the intent that reopens the app. */
    private fun logOut(main: MainActivity): Intent {
        openProfile(main)
        main.findViewById<View>(R.id.btnProfileLogout).performClick()
        var next: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so it is captured with
        // also while the lambda still returns a Boolean.
        waitUntil { shadowOf(main).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun profileShowsTheUser() {
        val main = signIn()
        openProfile(main)
        // The name arrives asynchronously and is compared with the store's current value, not a
        // literal.
        waitUntil { main.findViewById<EditText>(R.id.txtProfileName).text.toString() == demo().name }
        assertEquals(DEMO_USER, main.findViewById<EditText>(R.id.txtProfileEmail).text.toString())
    }

    @Test
    fun passwordChangeIsSaved() {
        val main = signIn()
        openProfile(main)
        changePassword(main, DEMO_PASSWORD, "fresh-pass-1", "fresh-pass-1")
        // Passes only once the store holds the new password; waitUntil fails after its 15 s
        // timeout otherwise.
        waitUntil { demo().password == "fresh-pass-1" }
    }

    @Test
    fun wrongCurrentPasswordShowsTheError() {
        val main = signIn()
        openProfile(main)
        changePassword(main, "not-my-password", "fresh-pass-1", "fresh-pass-1")
        waitUntil { ShadowToast.showedToast("The current password is incorrect.") }
        assertEquals(DEMO_PASSWORD, demo().password)
    }

    @Test
    fun logoutRemovesTheDeviceAndShowsTheLogin() {
        val main = signIn()
        // Waiting for the device to exist first means its absence after logout shows that logout
        // removed it, not that it was never registered.
        waitUntil { synchronized(store) { store.devices.any { it.userId == demo().id } } }
        val next = logOut(main)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("logoff", false))
        assertFalse(synchronized(store) { store.devices.any { it.userId == demo().id } })
        // The "" default is returned when the key is missing, so this holds whether the username
        // was removed or emptied.
        assertEquals("", SecurePreferences.getStringValue(main, "username", ""))
        // The team leaves with the user, and no team picker opens for it.
        waitUntil { CurrentUser.team.value == null }
        // logOut already took the restart intent off the queue, so null here means no further
        // screen was started.
        assertNull(shadowOf(main).nextStartedActivity)
        val login = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Idles the main looper once, so work posted during setup has run before the checks.
        waitUntil { true }
        assertFalse(login.viewModel.isLoading.value == true)
        // With no bottom navigation present, the restarted activity shows the login form.
        assertNull(login.findViewById<View>(R.id.nav_view))
    }

    @Test
    fun nextUserAfterLogoutGetsTheirOwnTeam() {
        val login = Robolectric.buildActivity(MainActivity::class.java, logOut(signIn())).setup().get()
        login.findViewById<EditText>(R.id.txtLoginUsername).setText("marco@swell.test")
        login.findViewById<EditText>(R.id.txtLoginPassword).setText("marco1234")
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil { login.findViewById<View>(R.id.nav_view) != null && CurrentUser.team.value != null }
        assertEquals("Northgate Motors", CurrentUser.team.value!!.team)
        // The next start signs in with the stored credentials again.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { again.findViewById<View>(R.id.nav_view) != null }
    }
}
