/*
 * Robolectric tests for team chat: the conversation list, sending in a conversation, and creating
 * direct and group chats. signInOnTeamChat returns the main screen's ActivityController, so a test
 * can pause and resume that screen after another closes; the app opens a pending chat when the
 * main screen resumes. started() takes the next intent the given activity started, checks its
 * class and builds that screen. TeamChatParam and MessageChatParam are shared singletons, so they
 * are cleared before and after use.
 */
package com.peldenix.swellandroid

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.ui.messages.MessageChatParam
import com.peldenix.swellandroid.ui.team_chat.TeamChatActivity
import com.peldenix.swellandroid.ui.team_chat.TeamChatGroupNameActivity
import com.peldenix.swellandroid.ui.team_chat.TeamChatParam
import com.peldenix.swellandroid.ui.team_chat.TeamChatUsersActivity
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class TeamChatTest {
    /**
     * Re-read on each access, like the other tests' store getters.
     */
    private val store get() = StandInServer.store

    @After
    fun clearContactChatAssignees() { MessageChatParam.instance.selectedUsers = null }

    /** Signs in keeping the main screen's controller, so a test can come back to it from another screen. */
    private fun signInOnTeamChat(): ActivityController<MainActivity> {
        // Resets the server and CurrentUser, as signIn does, but keeps the controller.
        freshServer()
        TeamChatParam.instance.destroy() // a fresh process holds no pending team chat
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<EditText>(R.id.txtLoginUsername).setText(DEMO_USER)
        main.findViewById<EditText>(R.id.txtLoginPassword).setText(DEMO_PASSWORD)
        main.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil { main.findViewById<View>(R.id.nav_view) != null && CurrentUser.team.value != null }
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_team_chat
        // The list is ready once all 10 conversations are bound.
        waitUntil { main.findViewById<RecyclerView>(R.id.listRecycleView)?.adapter?.itemCount == 10 }
        return controller
    }

    private fun texts(list: RecyclerView, id: Int): List<String> {
        // Lays out at 1080 by 20000 px so every row gets a view holder; a row off screen has none
        // and the !! below would throw.
        list.measure(0, 0); list.layout(0, 0, 1080, 20000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString()
        }
    }

    private fun row(list: RecyclerView, id: Int, text: String): View =
        list.findViewHolderForAdapterPosition(texts(list, id).indexOf(text))!!.itemView

    private inline fun <reified T : Activity> started(from: Activity): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    @Test
    fun listShowsTheConversationsAndSearchNarrowsThem() {
        val main = signInOnTeamChat().get()
        val list = main.findViewById<RecyclerView>(R.id.listRecycleView)
        assertEquals("Sam Rivera", texts(list, R.id.lblChatName)[0])
        assertEquals("Front Desk", texts(list, R.id.lblChatName)[1])
        val search = main.findViewById<EditText>(R.id.txtSearch)
        search.setText("front")
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // The lowercase query matches a capitalized name, and the list narrows to one row.
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(listOf("Front Desk"), texts(list, R.id.lblChatName))
    }

    @Test
    fun openedConversationIsReadAndASentTextShowsAtTheBottom() {
        val controller = signInOnTeamChat()
        val main = controller.get()
        val list = main.findViewById<RecyclerView>(R.id.listRecycleView)
        row(list, R.id.lblChatName, "Sam Rivera").performClick()
        val chat = started<TeamChatActivity>(main)
        val messages = chat.findViewById<RecyclerView>(R.id.messageChatRecycleView)
        // Waits for 10 messages and for every message of conversation 1 to list user 1 in readBy.
        waitUntil { messages.adapter?.itemCount == 10 && store.teamMessages.filter { it.conversationId == 1L }.all { 1L in it.readBy } }
        val count = store.teamMessages.size
        chat.findViewById<EditText>(R.id.txtMessage).setText("   ")
        // A whitespace-only message is not sent: only one new message is counted below.
        chat.findViewById<View>(R.id.btnSendMessage).performClick()
        chat.findViewById<EditText>(R.id.txtMessage).setText("See you at nine")
        chat.findViewById<View>(R.id.btnSendMessage).performClick()
        waitUntil { messages.adapter?.itemCount == 11 }
        assertEquals(count + 1, store.teamMessages.size)
        assertEquals("See you at nine", store.teamMessages.last().text)
        // The sent message sits at adapter position 0.
        assertEquals("See you at nine", texts(messages, R.id.lblReceived)[0])
        // One listener means paging set up its listener only once.
        assertEquals(1, scrollListeners(messages))
        // Back on the list, the conversation's row shows the new text, and the closed screen's
        // realtime connection is gone.
        val pusher = ReflectionHelpers.getField<Pusher>(ReflectionHelpers.getField<Any>(chat, "viewModel"), "pusher")
        // Waiting for CONNECTED first means the later DISCONNECTED shows destroy closed the
        // connection.
        waitUntil { pusher.connection.state == ConnectionState.CONNECTED }
        chat.onBackPressed()
        // onBackPressed only finishes the screen; Robolectric runs no destroy on its own, so
        // performDestroy is called directly.
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, chat, "performDestroy")
        waitUntil { pusher.connection.state == ConnectionState.DISCONNECTED }
        // Resuming the main screen reloads the conversation list.
        controller.pause().resume()
        waitUntil { "See you at nine" in texts(list, R.id.lblMessage) }
    }

    @Test
    fun directConversationWithAUserWithoutPhotoOpens() {
        val controller = signInOnTeamChat()
        TeamChatParam.instance.chatName = "Surfers" // left by a group named earlier
        controller.get().findViewById<View>(R.id.btnDirectMessage).performClick()
        val picker = started<TeamChatUsersActivity>(controller.get())
        val users = picker.findViewById<RecyclerView>(R.id.teamUserRecyclerView)
        waitUntil { (users.adapter?.itemCount ?: 0) > 3 }
        row(users, R.id.txtTitleTeamUser, "Priya Shah").performClick()
        assertTrue(picker.isFinishing)
        controller.pause().resume()
        // peek leaves the intent queued for started() to take.
        waitUntil { shadowOf(controller.get()).peekNextStartedActivity() != null }
        val chat = started<TeamChatActivity>(controller.get())
        assertFalse(chat.isFinishing)
        // The header shows the picked user, not the leftover group name.
        assertEquals("Priya Shah", chat.findViewById<TextView>(R.id.lblContactName).text.toString())
        assertEquals("priya@swell.test", chat.findViewById<TextView>(R.id.lblSourceDescription).text.toString())
    }

    @Test
    fun namedGroupIsCreatedWithThePickedUsers() {
        val controller = signInOnTeamChat()
        MessageChatParam.instance.selectedUsers = listOf(User(2L)) // a contact conversation's assignees
        controller.get().findViewById<View>(R.id.btnGroupMessage).performClick()
        val picker = started<TeamChatUsersActivity>(controller.get())
        val users = picker.findViewById<RecyclerView>(R.id.teamUserRecyclerView)
        waitUntil { (users.adapter?.itemCount ?: 0) > 3 }
        row(users, R.id.txtTitleTeamUser, "Priya Shah").performClick()
        row(users, R.id.txtTitleTeamUser, "Lee Morgan").performClick()
        picker.findViewById<View>(R.id.btnTeamUserSave).performClick()
        val naming = started<TeamChatGroupNameActivity>(picker)
        val count = store.teamConversations.size
        naming.findViewById<EditText>(R.id.editTextTextPersonName).setText("  ")
        naming.findViewById<View>(R.id.btnTeamUserSave).performClick()
        // A blank name is rejected before anything is created.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Group name is required" }
        naming.findViewById<EditText>(R.id.editTextTextPersonName).setText(" Night Shift Crew ")
        naming.findViewById<View>(R.id.btnTeamUserSave).performClick()
        waitUntil { naming.isFinishing }
        assertEquals(count + 1, store.teamConversations.size)
        val created = store.teamConversations.last()
        // Surrounding spaces are trimmed from the name; the members are the two picked users plus
        // user 1, and assignee 2 is not carried over.
        assertEquals("Night Shift Crew" to setOf(1L, 3L, 4L), created.name to created.userIds.toSet())
        controller.pause().resume()
        // Resuming the main screen opens the new group.
        val chat = started<TeamChatActivity>(controller.get())
        assertEquals("Night Shift Crew", chat.findViewById<TextView>(R.id.lblContactName).text.toString())
    }

    @Test
    fun cancellingThePickerCreatesNothing() {
        val controller = signInOnTeamChat()
        controller.get().findViewById<View>(R.id.btnGroupMessage).performClick()
        val picker = started<TeamChatUsersActivity>(controller.get())
        val users = picker.findViewById<RecyclerView>(R.id.teamUserRecyclerView)
        waitUntil { (users.adapter?.itemCount ?: 0) > 3 }
        val count = store.teamConversations.size
        row(users, R.id.txtTitleTeamUser, "Priya Shah").performClick()
        // Closing the picker drops the pending selection.
        picker.findViewById<View>(R.id.btnClose).performClick()
        controller.pause().resume()
        // Nothing positive can be awaited here, so background work gets a second before one idle
        // pass.
        Thread.sleep(1000)
        waitUntil { true }
        // No chat was started and no conversation was added.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        assertEquals(count, store.teamConversations.size)
    }
}
