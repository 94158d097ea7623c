/*
 * Robolectric tests for the reviews tab: paging, replies, filters and server errors. filter()
 * opens ReviewFilterActivity, lets the test choose, applies, returns to the main screen and waits
 * until the list holds a new adapter. pick() opens one picker from the filter screen and taps a
 * row. FilterForm.instance is shared by every test, so it is cleared before each one. Filters
 * added by successive filter() calls build on each other until reset or Back clears them.
 */
package com.peldenix.swellandroid

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peldenix.swellandroid.ui.campaign.CampaignActivity
import com.peldenix.swellandroid.ui.filter.FilterForm
import com.peldenix.swellandroid.ui.location.LocationActivity
import com.peldenix.swellandroid.ui.origin.OriginActivity
import com.peldenix.swellandroid.ui.reviews.ReviewFilterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReviewsTest {

    private val store get() = StandInServer.store

    /** The filter is process-wide state; no test starts with another's. */
    @Before
    fun noFilter() = FilterForm.instance.run { destroy(); origin = null; fromDate = null; toDate = null }

    /**
     * Waits until at least one row has loaded, so callers can read row 0 straight away.
     */
    private fun openReviews(main: MainActivity): RecyclerView {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_reviews
        waitUntil { (main.findViewById<RecyclerView>(R.id.reviewRecycleView)?.adapter?.itemCount ?: 0) > 0 }
        return main.findViewById(R.id.reviewRecycleView)
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** Opens the filter screen, runs `choose` on it, applies, and waits for the list to reload. */
    private fun filter(main: MainActivity, choose: (ReviewFilterActivity) -> Unit): RecyclerView {
        main.findViewById<View>(R.id.btnFilter).performClick()
        val screen = startedBy(main, ReviewFilterActivity::class.java)
        choose(screen)
        // btnStartChat is the control that applies the filter on this screen; the screen must
        // finish after it.
        screen.findViewById<View>(R.id.btnStartChat).performClick()
        assertTrue(screen.isFinishing)
        val list = main.findViewById<RecyclerView>(R.id.reviewRecycleView)
        // The list reloads by installing a new adapter, so a different adapter object is the
        // reload signal; a reload that reused the adapter would make this wait time out.
        val before = list.adapter
        // Pauses and resumes the main screen, as when the filter screen closes; the reload is
        // awaited after this.
        returnTo(main)
        waitUntil { list.adapter !== before }
        return list
    }

    /** Taps row `position` of the picker that `button` of the filter screen opens. */
    private fun <T : android.app.Activity> pick(screen: ReviewFilterActivity, button: Int, cls: Class<T>, listId: Int, position: Int) {
        screen.findViewById<View>(button).performClick()
        val picker = startedBy(screen, cls)
        val list = picker.findViewById<RecyclerView>(listId)
        // count > position makes sure that row exists, e.g. position 1 needs at least 2 rows.
        waitUntil { (list.adapter?.itemCount ?: 0) > position }
        rowAt(list, position).performClick()
        assertTrue(picker.isFinishing)
    }

    private fun pickDate(screen: ReviewFilterActivity, daysAgo: Int) {
        // A date relative to today, e.g. daysAgo 61 goes back 61 days; Calendar.MONTH is
        // zero-based, as updateDate expects.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles so the confirmation's listener runs; any dialog it opens is then the latest one
        // for the next call.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listShowsTheTeamsReviewsAndLoadsTheNextPageAtTheBottom() {
        val main = signIn()
        val list = openReviews(main)
        // The first page holds 10 rows.
        assertEquals(10, list.adapter!!.itemCount)
        val first = rowAt(list, 0)
        assertEquals("Fantastic visit, friendly staff and no wait at all.", text(first, R.id.lblReview))
        // Only the first line of the username label is compared.
        assertEquals("J. Park", text(first, R.id.lblUsername).lines().first())
        assertEquals("Bayside Dental Downtown", text(first, R.id.lblLocation))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.btnChat).visibility)
        assertEquals("Thank you! We are glad you had a good visit.", text(rowAt(list, 1), R.id.lblReply).trim())

        // A next page that fails is asked for again at the next bottom, not the first page.
        StandInServer.stop()
        // Clears earlier toasts, so the text check below sees only ones shown after the server
        // stopped.
        ShadowToast.reset()
        try {
            // Scrolling to the last row of the first page (index 9) asks for the next page.
            list.smoothScrollToPosition(9)
            // idleFor moves the looper clock 100 ms per poll so the smooth scroll and delayed
            // posts progress; the wait ends once the failure toast is shown and the loading view
            // is hidden.
            waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                ShadowToast.getTextOfLatestToast()?.contains("Failed to connect") == true &&
                    main.findViewById<View>(R.id.reviewViewLoading).visibility != View.VISIBLE }
        } finally {
            // In finally, so the server runs again even when the wait fails.
            StandInServer.start()
        }
        list.scrollToPosition(0)
        // Scrolling to the top and back down gives a fresh arrival at the bottom.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        list.smoothScrollToPosition(9)
        // 20 rows means the first page plus one next page of 10.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.adapter!!.itemCount == 20 }
        // The 11th review is a Google review of a location without GMB: no reply.
        val google = rowAt(list, 10)
        assertEquals("Bayside Dental Hillcrest", text(google, R.id.lblLocation))
        assertEquals(View.GONE, google.findViewById<View>(R.id.btnChat).visibility)
        // Exactly one listener shows the reload did not add a second paging listener.
        assertEquals(1, scrollListeners(list))
    }

    @Test
    fun aReplyReachesTheServerAndShowsUnderTheReview() {
        val main = signIn()
        val list = openReviews(main)
        rowAt(list, 0).findViewById<View>(R.id.btnChat).performClick()
        val bar = main.findViewById<View>(R.id.viewTextMessage)
        assertEquals(View.VISIBLE, bar.visibility)
        main.findViewById<TextView>(R.id.txtMessage).text = "Thanks, see you next time!"
        main.findViewById<View>(R.id.btnSendMessage).performClick()

        // The reply bar hides once the send finishes.
        waitUntil { bar.visibility == View.GONE }
        synchronized(store) {
            assertEquals("Thanks, see you next time!", store.reviews.first { it.id == 1L }.reply)
            // Exactly one matching comment: a doubled post would make it 2.
            assertEquals(1, store.comments.count { it.reviewId == 1L && it.body == "Thanks, see you next time!" })
        }
        // The row shows the new reply without the list being reopened.
        assertEquals("Thanks, see you next time!", text(rowAt(list, 0), R.id.lblReply).trim())
    }

    @Test
    fun eachFilterNarrowsTheListAndResetRestoresIt() {
        val main = signIn()
        openReviews(main)
        val reset: (ReviewFilterActivity) -> Unit = { it.findViewById<View>(R.id.btnReset).performClick() }

        var list = filter(main) { pick(it, R.id.btnLocation, LocationActivity::class.java, R.id.overviewRecyclerView, 0) }
        // The first location leaves 3 reviews.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Bayside Dental Downtown", text(rowAt(list, 2), R.id.lblLocation))
        // Reset clears the location and brings back the 10 rows of the first page.
        assertEquals(10, filter(main, reset).adapter!!.itemCount)

        list = filter(main) { pick(it, R.id.btnOrigin, OriginActivity::class.java, R.id.originRecyclerView, 1) }
        // The second origin (position 1) leaves 5 reviews.
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals("Nice staff, a little wait.", text(rowAt(list, 0), R.id.lblReview))
        // Back discards the origin too.
        assertEquals(10, filter(main) { it.onBackPressed() }.adapter!!.itemCount)

        list = filter(main) {
            it.findViewById<View>(R.id.btnDateRange).performClick()
            // Two picks from the same button: 61 days ago first, then 31 days ago.
            pickDate(it, 61)
            pickDate(it, 31)
        }
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals("Bayside Dental Sunset Park", text(rowAt(list, 0), R.id.lblLocation))

        // No review came from the first campaign: the list is empty and describes the filter.
        list = filter(main) { pick(it, R.id.btnCampaign, CampaignActivity::class.java, R.id.campaignRecyclerView, 0) }
        // The campaign adds to the date range still set, and together they match nothing.
        assertEquals(0, list.adapter!!.itemCount)
        val detail = main.findViewById<TextView>(R.id.lblResultDetail).text.toString()
        // The detail text lists both active filters, the dates as yyyy-MM-dd; the message argument
        // shows the actual text on failure.
        assertTrue(detail, Regex("""Campaign: Spring Checkup\nDate Range: \d{4}-\d\d-\d\d - \d{4}-\d\d-\d\d""").containsMatchIn(detail))

        list = filter(main, reset)
        // After reset the full first page and its original first row return.
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals("Fantastic visit, friendly staff and no wait at all.", text(rowAt(list, 0), R.id.lblReview))
        assertEquals("Bayside Dental Downtown", text(rowAt(list, 0), R.id.lblLocation))
    }

    @Test
    fun withTheServerDownTheListAndTheCampaignsShowTheError() {
        val main = signIn()
        StandInServer.stop()
        try {
            main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_reviews
            // Any toast shows the failed list load was reported.
            waitUntil { ShadowToast.shownToastCount() > 0 }
            main.findViewById<View>(R.id.btnFilter).performClick()
            val screen = startedBy(main, ReviewFilterActivity::class.java)
            screen.findViewById<View>(R.id.btnCampaign).performClick()
            // Cleared just before the campaign screen opens, so the latest toast comes from it.
            ShadowToast.reset()
            val campaigns = startedBy(screen, CampaignActivity::class.java)
            // The loading view hiding marks the end of the failed request.
            waitUntil { campaigns.findViewById<View>(R.id.campaignViewLoading).visibility == View.GONE }
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Failed to connect"))
        } finally {
            StandInServer.start()
        }
    }
}
