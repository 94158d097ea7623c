/*
 * Tests the signed-in main screen against StandInServer data. The bottom navigation swaps the
 * hosted fragment, and the action-bar icon starts InviteActivity. The dashboard figures must match
 * ones recomputed from the server store, and picking another team in TeamActivity switches the
 * current team and those figures. A user with no team is sent to TeamActivity. figuresOf and
 * shownFigures build lists of four strings in the same order, one from store data and one from the
 * dashboard views, so they can be compared whole.
 */
package com.peldenix.swellandroid

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.ui.dashboard.DashboardFragment
import com.peldenix.swellandroid.ui.invite.InviteActivity
import com.peldenix.swellandroid.ui.profile.ProfileFragment
import com.peldenix.swellandroid.ui.messages.MessagesFragment
import com.peldenix.swellandroid.ui.reviews.ReviewsFragment
import com.peldenix.swellandroid.ui.team_chat.TeamChatFragment
import com.peldenix.swellandroid.ui.team.TeamActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The nav host's child fragment manager holds the destinations, and its
     * primaryNavigationFragment is the one on screen, or null before one is set.
     */
    private fun shownScreen(main: MainActivity): Fragment? =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    private fun title(main: MainActivity) = main.supportActionBar!!.customView.findViewById<TextView>(R.id.txtTitleActionBar)

    /** The team's figures as the dashboard shows them, computed from the stand-in's reviews and invites. */
    private fun figuresOf(teamId: Long?): List<String> = synchronized(StandInServer.store) {
        // Holding the store's lock keeps this read consistent with other code that synchronizes on
        // the same store object.
        val reviews = StandInServer.store.reviews.filter { it.teamId == teamId }
        val invites = StandInServer.store.invites.count { it.teamId == teamId }
        // The average is rounded to one decimal: ratings 5, 4, 4 give 4.333, times 10 rounds to
        // 43, and divided by 10.0 gives "4.3". With no reviews the average is NaN, Math.round
        // gives 0 and the string is "0.0". The last figure counts distinct origins, matched
        // against the review-sites list size.
        listOf("${Math.round(reviews.map { it.rating }.average() * 10) / 10.0}", "${reviews.size}  total reviews",
            "$invites", "${reviews.map { it.origin }.distinct().size}")
    }

    /**
     * The last entry is the review-sites adapter's item count, or "null" while no adapter is set,
     * so a comparison keeps failing until the list is bound.
     */
    private fun shownFigures(main: MainActivity): List<String> = listOf(
        main.findViewById<TextView>(R.id.lblAverageScore).text.toString(),
        main.findViewById<TextView>(R.id.lblTotalReviews).text.toString(),
        main.findViewById<Button>(R.id.btnTotal).text.toString(),
        "${main.findViewById<RecyclerView>(R.id.reviewSitesRecyclerView).adapter?.itemCount}")

    @Test
    fun bottomNavigationOpensEachScreenAndTheBarOpensInvite() {
        val main = signIn()
        assertTrue(shownScreen(main) is DashboardFragment)
        waitUntil { title(main).text.toString() == CurrentUser.team.value!!.team }
        // mapOf keeps insertion order, so the items are visited in this order, and the dashboard
        // comes last so the loop ends where it began.
        val screens = mapOf(R.id.navigation_messages to MessagesFragment::class.java,
            R.id.navigation_team_chat to TeamChatFragment::class.java,
            R.id.navigation_reviews to ReviewsFragment::class.java,
            R.id.navigation_profile to ProfileFragment::class.java,
            R.id.navigation_dashboard to DashboardFragment::class.java)
        for ((item, screen) in screens) {
            main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
            waitUntil { screen.isInstance(shownScreen(main)) }
        }
        // Only the recorded start intent is checked; nextStartedActivity takes the next intent the
        // activity started.
        main.supportActionBar!!.customView.findViewById<View>(R.id.imgInvite).performClick()
        assertEquals(InviteActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun dashboardShowsTheStandInFigures() {
        val main = signIn()
        waitUntil { shownFigures(main) == figuresOf(CurrentUser.team.value!!.id) }
        assertEquals(3, main.findViewById<RecyclerView>(R.id.overviewRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun pickedTeamBecomesCurrentAndTheScreensFollow() {
        val main = signIn()
        val before = CurrentUser.team.value!!
        main.supportActionBar!!.customView.findViewById<View>(R.id.txtTitleActionBar).performClick()
        val picker = startedBy(main, TeamActivity::class.java)
        val list = picker.findViewById<RecyclerView>(R.id.teamRecyclerView)
        // The signed-in user belongs to two teams in the server data, so the picker must list
        // exactly two rows once loaded.
        waitUntil { list.adapter?.itemCount == 2 }
        val rows = (0..1).map { rowAt(list, it) }
        // The check image marks the current team; exactly one row may show it, and it must be the
        // team current before the switch.
        val marked = rows.filter { it.findViewById<View>(R.id.imgTeamCheck).visibility == View.VISIBLE }
        assertEquals(listOf(before.team), marked.map { it.findViewById<TextView>(R.id.txtTitle).text.toString() })
        // The other team has no invites, and its total shows as 0.
        synchronized(StandInServer.store) { StandInServer.store.invites.removeAll { it.teamId != before.id } }
        val other = rows.first { it !in marked }
        val otherName = other.findViewById<TextView>(R.id.txtTitle).text.toString()
        // Tapping the other team's row makes it current; the title follows it, and the picker is
        // expected to finish.
        other.performClick()
        waitUntil { title(main).text.toString() == otherName }
        assertTrue(picker.isFinishing)
        // The figures are recomputed for the new current team, whose invite count is 0 after the
        // removal above.
        waitUntil { shownFigures(main) == figuresOf(CurrentUser.team.value!!.id) }
    }

    @Test
    fun userWithoutTeamIsAskedToChooseOne() {
        freshServer()
        // User 5 loses every team membership before signing in, so the login finds no current
        // team.
        synchronized(StandInServer.store) { StandInServer.store.teamUsers.removeAll { it.userId == 5L } }
        val main = startAndLogIn("omar@swell.test", "omar1234")
        // The main screen still appears with a toast asking to choose a team, and TeamActivity is
        // the next activity started.
        waitUntil { main.findViewById<View>(R.id.nav_view) != null && ShadowToast.showedToast("choose your team") }
        assertEquals(TeamActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
