/*
 * Tests the conversation screen's tools against StandInServer: templates filled into the message
 * field, location templates that open LocationActivity first, workflow sequences sent with a
 * location, assigning team users, archiving and reopening, and the first-time onboarding.
 * pickTemplate and pickLocation chain through the options sheet, TemplatesActivity and
 * LocationActivity; each asserts the child screen finished and then comes back to the conversation
 * through returnTo. The FilterForm and ContactParam singletons are destroyed after every test, so
 * a location picked in one test does not carry into the next.
 */
package com.peldenix.swellandroid

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.ui.contact.ContactParam
import com.peldenix.swellandroid.ui.filter.FilterForm
import com.peldenix.swellandroid.ui.location.LocationActivity
import com.peldenix.swellandroid.ui.messages.MessageChatContactActivity
import com.peldenix.swellandroid.ui.messages.MessageChatOnboardingActivity
import com.peldenix.swellandroid.ui.team.TeamUsersActivity
import com.peldenix.swellandroid.ui.templates.TemplatesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessageToolsTest {

    /**
     * A getter, so each use reads StandInServer.store afresh rather than keeping the object seen
     * when the test class was built.
     */
    private val store get() = StandInServer.store

    private fun click(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** The picked location outlives the test in its singletons, as it outlives a screen in the app. */
    @After
    fun forgetPickedLocation() {
        FilterForm.instance.destroy()
        ContactParam.instance.destroy()
    }

    /** Taps the row of `list` whose `id` view shows `text`. */
    private fun pick(list: RecyclerView, id: Int, text: String) {
        // Rows bind asynchronously, so this waits for the text; laidOutRows forces a layout tall
        // enough that rows off screen exist too.
        waitUntil { laidOutRows(list).any { it.findViewById<TextView>(id).text == text } }
        // When several rows show the same text, only the first in adapter order is tapped.
        laidOutRows(list).first { it.findViewById<TextView>(id).text == text }.performClick()
    }

    /** Picks a template of the attachment sheet's `button` and comes back to the conversation. */
    private fun pickTemplate(chat: MessageChatContactActivity, button: Int, name: String) {
        // btnOptions opens the attachment sheet, and `button` on it starts TemplatesActivity.
        click(chat, R.id.btnOptions)
        click(chat, button)
        val templates = startedBy(chat, TemplatesActivity::class.java)
        pick(templates.findViewById(R.id.texttemplateRecyclerView), R.id.txtTitle, name)
        // Picking a row must close the template list before the conversation is resumed.
        assertTrue(templates.isFinishing)
        returnTo(chat)
    }

    /** Answers the location screen the conversation opened and comes back to it. */
    private fun pickLocation(chat: MessageChatContactActivity, name: String) {
        val locations = startedBy(chat, LocationActivity::class.java)
        pick(locations.findViewById(R.id.overviewRecyclerView), R.id.txtTitle, name)
        assertTrue(locations.isFinishing)
        returnTo(chat)
    }

    @Test
    fun aDefaultTemplateIsFilledInAndALocationTemplateAsksForTheLocationFirst() {
        val chat = openConversation(openInbox(), "Alice Turner")
        val field = chat.findViewById<EditText>(R.id.txtMessage)
        pickTemplate(chat, R.id.btnTextTemplate, "Review request")
        // A plain template goes straight into the message field with no location step.
        assertEquals("Hi Alice Turner, thanks for choosing Bayside Dental! Would you leave us a quick review?", field.text.toString())

        // Back on the location screen drops the template, so the conversation does not ask again.
        pickTemplate(chat, R.id.btnTextTemplate, "Directions")
        // A RESULT_CANCELED with no data is what backing out of LocationActivity delivers.
        shadowOf(chat).receiveResult(startedBy(chat, LocationActivity::class.java).intent, Activity.RESULT_CANCELED, null)
        returnTo(chat)
        // No new activity after the cancel shows the template was dropped rather than asked about
        // again.
        assertNull(shadowOf(chat).nextStartedActivity)
        pickTemplate(chat, R.id.btnTextTemplate, "Directions")
        pickLocation(chat, "Bayside Dental Harbor Point")
        // Only after a location is picked is the Directions template filled, with the location's
        // name in the text.
        assertEquals("Our Bayside Dental Harbor Point office is ready for you. Reply here if you need directions.", field.text.toString())
    }

    @Test
    fun aWorkflowSequenceWithItsLocationReachesTheStandIn() {
        val chat = openConversation(openInbox(), "Alice Turner")
        pickTemplate(chat, R.id.btnSequenceTemplate, "Post-visit follow-up")
        pickLocation(chat, "Bayside Dental Downtown")
        waitUntil { ShadowToast.showedToast("Sequence sent") }
        // The sequence is checked where it landed: the server's last stored sequence must carry
        // contact 1, location 1 and template 4.
        val sent = synchronized(store) { store.sequences.last() }
        assertEquals(listOf(1L, 1L, 4L), listOf(sent.contactId, sent.locationId, sent.templateId))
    }

    @Test
    fun assignedUsersReachTheStandInAndShowAsAvatars() {
        val chat = openConversation(openInbox(), "Brian Lopez")
        click(chat, R.id.btnOptionsChat)
        click(chat, R.id.btnAssignUser)
        val users = startedBy(chat, TeamUsersActivity::class.java)
        val list = users.findViewById<RecyclerView>(R.id.teamUserRecyclerView)
        // All 12 team users must be laid out before picking, so the taps land on bound rows.
        waitUntil { laidOutRows(list).size == 12 }
        pick(list, R.id.txtTitleTeamUser, "Priya Shah")
        pick(list, R.id.txtTitleTeamUser, "Lee Morgan")
        click(users, R.id.btnTeamUserSave)
        returnTo(chat)
        // Dana, the signed-in user, was assigned already and stays.
        waitUntil { synchronized(store) { store.conversation(2).assignedUserIds.toSet() == setOf(1L, 3L, 4L) } }
        // With three assigned users all three avatar slots show, and lblUserCount stays GONE.
        listOf(R.id.imgUser1, R.id.imgUser2, R.id.imgUser3).forEach { assertEquals(View.VISIBLE, chat.findViewById<View>(it).visibility) }
        assertEquals(View.GONE, chat.findViewById<View>(R.id.lblUserCount).visibility)
        // Neither of these error toasts may appear at any point.
        assertFalse(ShadowToast.showedToast("Error: true") || ShadowToast.showedToast("Error: false"))
    }

    @Test
    fun archiveMovesTheConversationToClosedAndReopenBringsItBack() {
        val main = openInbox()
        var chat = openConversation(main, "Alice Turner")
        // A change the server never gets leaves the conversation open on screen.
        StandInServer.stop()
        // Clearing earlier toasts makes sure the failure toast awaited below comes from this
        // archive attempt.
        ShadowToast.reset()
        try {
            click(chat, R.id.btnArchive)
            waitUntil { ShadowToast.getTextOfLatestToast()?.contains("Failed to connect") == true }
            assertFalse(chat.isFinishing)
        } finally {
            StandInServer.start()
        }
        click(chat, R.id.btnOptionsChat)
        click(chat, R.id.btnArchive)
        waitUntil { ShadowToast.showedToast("Message archived") }
        // A successful archive finishes the conversation, and the server stores status "Close".
        assertTrue(chat.isFinishing)
        assertEquals("Close", synchronized(store) { store.conversation(1).status })
        returnTo(main)
        // Nine of the first page's ten rows remain in the open inbox once Alice Turner leaves it.
        waitUntil { inboxList(main)!!.adapter!!.itemCount == 9 }
        assertFalse("Alice Turner" in inboxNames(main))

        // tglClose switches the inbox to closed conversations, where the archived one now appears.
        click(main, R.id.tglClose)
        chat = openConversation(main, "Alice Turner")
        val archive = chat.findViewById<Button>(R.id.btnArchive)
        // In a closed conversation the same button reads "Open" and reopens it; after success it
        // reads "Archive" again.
        assertEquals("Open", archive.text)
        click(chat, R.id.btnOptionsChat)
        archive.performClick()
        waitUntil { ShadowToast.showedToast("Message opened") }
        assertEquals("Archive", archive.text)
        assertEquals("Open", synchronized(store) { store.conversation(1).status })
        click(chat, R.id.btnClose)
        returnTo(main)
        // Back in the closed list only the two conversations that were closed before the test
        // remain.
        waitUntil { inboxNames(main) == listOf("Elena Petrova", "Irene Novak") }
        click(main, R.id.tglOpen)
        waitUntil { "Alice Turner" in inboxNames(main) }
    }

    /**
     * Sends down, move and up at x 600, 400 and 100 on y 300, 20 ms apart, then idles the main
     * looper for a second so the page change can complete.
     */
    private fun swipeLeft(view: View) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 600f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 100f)
            .forEachIndexed { i, (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, x, 300f, 0)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Collects every TextView's text under `view`, depth first; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theOnboardingShowsItsPagesTheFirstTimeOnly() {
        val main = openInbox()
        val chat = openConversation(main, "Alice Turner", onboarding = true)
        // The looper is advanced 300 ms first so a delayed start of the onboarding has run before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val onboarding = startedBy(chat, MessageChatOnboardingActivity::class.java)
        val root = onboarding.findViewById<View>(R.id.onboardingRootView)
        assertTrue("Hold to Copy" in texts(root))
        swipeLeft(root)
        assertTrue("Tap to paste" in texts(root))
        swipeLeft(root)
        // A swipe past the second page finishes the onboarding.
        assertTrue(onboarding.isFinishing)

        click(chat, R.id.btnClose)
        // The second opening also passes onboarding = true, so the preference is not preset here;
        // no started activity shows the app recorded the first viewing itself.
        val again = openConversation(main, "Alice Turner", onboarding = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNull(shadowOf(again).nextStartedActivity)
    }
}
