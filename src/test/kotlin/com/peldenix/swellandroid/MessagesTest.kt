/*
 * Holds inbox and conversation helpers that the UI tests share, a ContentProvider that serves one
 * picture, and MessagesTest, which drives the inbox and conversation screens against
 * StandInServer. openInbox signs in, clears the chat singletons and opens the messages tab; settle
 * then waits out the inbox's delayed filter selection before openConversation taps a row and
 * returns the started MessageChatContactActivity. laidOutRows forces a very tall layout so every
 * adapter row exists as a child, and inboxNames and chatTexts read their texts from those rows.
 * contactWritesIn posts to the server directly, so messages that arrive from outside can be
 * tested.
 */
package com.peldenix.swellandroid

import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peldenix.swellandroid.ViewModel.MessageViewModel
import com.peldenix.swellandroid.ui.filter.FilterForm
import com.peldenix.swellandroid.ui.messages.MessageChatContactActivity
import com.peldenix.swellandroid.ui.messages.MessageChatParam
import com.peldenix.swellandroid.ui.messages.MessagesStartChatActivity
import com.pusher.client.Pusher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.File
import java.time.Duration

/** Signs in and opens the inbox from the bottom navigation; waits for its first page. */
internal fun openInbox(): MainActivity {
    val main = signIn()
    // The chat screens hand data over in singletons, which outlive a test.
    MessageChatParam.instance.template = null
    MessageChatParam.instance.templateType = null
    FilterForm.instance.destroy()
    main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_messages
    // The first page holds 10 conversations; scrolling to the end loads an 11th in the inbox test
    // below.
    waitUntil { inboxList(main)?.adapter?.itemCount == 10 }
    settle(main)
    return main
}

/** The inbox selects its open filter a second after it opens; a user's taps come after that. */
internal fun settle(main: MainActivity) {
    // Advancing the main looper by a second runs the delayed filter selection; the wait then also
    // needs the full first page and no visible spinner.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    waitUntil { inboxList(main)?.adapter?.itemCount == 10 && main.findViewById<View>(R.id.messageViewLoading).visibility != View.VISIBLE }
}

internal fun inboxList(main: MainActivity): RecyclerView? = main.findViewById(R.id.messageRecycleView)

/** The rows of `list` in adapter order, laid out tall enough to all exist. */
internal fun laidOutRows(list: RecyclerView): List<View> {
    // Measuring exactly 1080 by 100000 pixels lets the RecyclerView lay out every row as a child.
    // Children are sorted by adapter position so index i is adapter row i, whatever order the
    // children are in.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 100000)
    return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
}

/**
 * Reads each row's lblUsername in adapter order.
 */
internal fun inboxNames(main: MainActivity) = laidOutRows(inboxList(main)!!).map { it.findViewById<TextView>(R.id.lblUsername).text.toString() }

/** Taps the inbox row of `name` and opens its conversation (the first-time onboarding marked as seen unless asked for). */
internal fun openConversation(main: MainActivity, name: String, onboarding: Boolean = false): MessageChatContactActivity {
    // Unless the onboarding is wanted, its preference is set true and written with commit(), which
    // finishes before returning, so the conversation opens without the onboarding screen.
    if (!onboarding) {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("ui.messages.MessageChatContactActivity", Context.MODE_PRIVATE).edit()
            .putBoolean(app.getString(R.string.key_onboarding_messages), true).commit()
    }
    waitUntil { name in inboxNames(main) }
    // The row is found by the name's index, so with duplicate names the first one is opened.
    laidOutRows(inboxList(main)!!)[inboxNames(main).indexOf(name)].performClick()
    return startedBy(main, MessageChatContactActivity::class.java)
}

internal fun chatList(chat: MessageChatContactActivity): RecyclerView = chat.findViewById(R.id.messageChatRecycleView)

/** The texts of the conversation, newest first ("" for media). */
internal fun chatTexts(chat: MessageChatContactActivity) = laidOutRows(chatList(chat)).map { row ->
    listOf(R.id.lblSended, R.id.lblReceived).map { row.findViewById<TextView>(it) }
        .firstOrNull { it.visibility == View.VISIBLE }?.text?.toString() ?: ""
}

/** A contact writes in, through the stand-in's test door. */
internal fun contactWritesIn(contactId: Long, text: String) {
    // Posts a JSON body with the text to the contact's incoming endpoint; execute() is
    // synchronous, and anything but a 201 answer fails the test.
    val request = Request.Builder().url("${StandInServer.BASE_URL}standin/contacts/$contactId/incoming")
        .post("""{"text":"$text"}""".toRequestBody("application/json".toMediaType())).build()
    OkHttpClient().newCall(request).execute().use { assertEquals(201, it.code) }
}

/** A picture offered by a gallery: name, type and bytes. */
class PictureProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    /**
     * Every query, whatever projection is asked for, returns a single row whose DISPLAY_NAME is
     * "visit.png".
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("visit.png")) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Each openFile writes a new temp file holding eight fixed bytes and opens it read-only.
        val file = File.createTempFile("visit", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    /**
     * Writes are not supported: insert returns null, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    private val store get() = StandInServer.store

    private fun click(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** The filters ignore taps while a page is loading, as a user would see from the spinner. */
    private fun clickFilter(main: MainActivity, id: Int) {
        waitUntil { main.findViewById<View>(R.id.messageViewLoading).visibility != View.VISIBLE }
        click(main, id)
    }

    @Test
    fun inboxListsTheConversationsFiltersNarrowThemAndTheEndLoadsMore() {
        val main = signIn()
        // The contact writes in before the inbox opens, so the unread count and the list include
        // that conversation.
        contactWritesIn(13, "Hello, first time here")
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_messages
        waitUntil { inboxList(main)?.adapter?.itemCount == 10 }
        settle(main)
        // Only the first five names are fixed; the order is the one the inbox loads.
        assertEquals(listOf("Maya Singh", "Frank Miller", "Henry Walsh", "Alice Turner", "Carla Mendes"), inboxNames(main).take(5))
        // Unread conversations of the team, and those among them assigned to the signed-in user.
        waitUntil { main.findViewById<TextView>(R.id.lblCountOpen).text == "5" }
        assertEquals("1", main.findViewById<TextView>(R.id.lblCountMyConversation).text)

        val list = inboxList(main)!!
        // A layout pass and 100 ms of looper time let the list size itself before scrolling
        // starts.
        list.requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // A late reply rebuilds the list at its top, so the scroll is repeated until the end is reached.
        waitUntil {
            // Each round scrolls only when the list is idle and has content below, then advances
            // the looper 100 ms, until the next page brings the count to 11.
            if (list.scrollState == RecyclerView.SCROLL_STATE_IDLE && list.canScrollVertically(1)) list.smoothScrollToPosition(list.adapter!!.itemCount - 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.adapter!!.itemCount == 11 }
        // The extra page is appended at the end of the inbox.
        assertEquals("Karen O'Neil", inboxNames(main).last())

        clickFilter(main, R.id.tglClose)
        // Closed shows the two closed conversations; "my conversation" and "unread" each show
        // five, compared as sets since their order is not checked.
        waitUntil { inboxNames(main) == listOf("Elena Petrova", "Irene Novak") }
        clickFilter(main, R.id.tglMyConversation)
        waitUntil { inboxNames(main).toSet() == setOf("Alice Turner", "Brian Lopez", "David Chen", "Gina Russo", "Luis Ortega") }
        clickFilter(main, R.id.tglUnread)
        waitUntil { inboxNames(main).toSet() == setOf("Maya Singh", "Frank Miller", "Henry Walsh", "Alice Turner", "Carla Mendes") }

        clickFilter(main, R.id.tglOpen)
        waitUntil { inboxList(main)!!.adapter!!.itemCount == 10 }
        val search = main.findViewById<EditText>(R.id.txtSearch)
        search.setText("parking")
        // Only a key-up of ENTER is sent; it must run the search, leaving just Alice Turner, whose
        // conversation contains "parking".
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitUntil { inboxNames(main) == listOf("Alice Turner") }
    }

    @Test
    fun aConversationOpensWithItsNewestHistoryPagesUpwardAndIsMarkedRead() {
        val chat = openConversation(openInbox(), "Alice Turner")
        // The first page of history holds 10 messages; adapter row 0 is the newest.
        waitUntil { chatTexts(chat).size == 10 }
        assertEquals("And is there parking on site?", chatTexts(chat).first())
        // Opening the conversation marks every stored message of contact 1 read on the server.
        waitUntil { synchronized(store) { store.messages.filter { it.contactId == 1L }.all { it.read } } }
        // A text message has nothing to open.
        rowAt(chatList(chat), 0).performClick()
        assertNull(shadowOf(chat).nextStartedActivity)

        // From the newest message at the bottom, the user scrolls up to the oldest one shown.
        val list = chatList(chat)
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Scrolling to position 9, the oldest loaded message, loads the next older page, whose 4
        // messages bring the count to 14.
        list.smoothScrollToPosition(9)
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.adapter!!.itemCount == 14 }
        // Older pages go above (at the end of) what is shown.
        assertEquals("Hi Alice, this is Bayside Dental confirming your cleaning on Friday at 10am.", chatTexts(chat).last())
        // The newest message stays first, so the older page did not disturb the start of the list.
        assertEquals("And is there parking on site?", chatTexts(chat).first())
    }

    @Test
    fun aTypedTextIsSentAndShownOnceButABlankOneIsNotSent() {
        val chat = openConversation(openInbox(), "Brian Lopez")
        waitUntil { chatTexts(chat).size == 3 }
        val field = chat.findViewById<EditText>(R.id.txtMessage)
        // Whitespace-only text must not be sent: after pending work runs, the list still holds its
        // 3 messages.
        field.setText("   ")
        click(chat, R.id.btnSendMessage)
        waitUntil { true }
        assertEquals(3, chatList(chat).adapter!!.itemCount)

        field.setText("See you at 3pm")
        click(chat, R.id.btnSendMessage)
        // The message must reach the server as contact 2's message from user 1 with the exact
        // text.
        waitUntil { synchronized(store) { store.messages.any { it.contactId == 2L && it.text == "See you at 3pm" && it.userId == 1L } } }
        // The temporary copy is replaced by the one the stand-in publishes.
        waitUntil { chatTexts(chat).first() == "See you at 3pm" && chatTexts(chat).size == 4 }
        // The field is emptied after a successful send.
        assertEquals("", field.text.toString())
    }

    @Test
    fun aPickedPictureIsUploadedAndShownAndTheFilePickerAsksForPdf() {
        val chat = openConversation(openInbox(), "Brian Lopez")
        waitUntil { chatTexts(chat).size == 3 }
        click(chat, R.id.btnOptions)
        click(chat, R.id.btnFiles)
        // The file option is checked only by its intent: EXTRA_MIME_TYPES must be exactly
        // "application/pdf".
        val files = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(listOf("application/pdf"), files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())

        // Registering PictureProvider under "swell.test.pictures" lets the content URI handed back
        // below resolve to it.
        Robolectric.setupContentProvider(PictureProvider::class.java, "swell.test.pictures")
        click(chat, R.id.btnOptions)
        click(chat, R.id.btnPhotoGalery)
        val gallery = shadowOf(chat).nextStartedActivityForResult.intent
        // The gallery result is delivered directly, with the picture's content URI as its data.
        shadowOf(chat).receiveResult(gallery, android.app.Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://swell.test.pictures/visit.png")))
        waitUntil { synchronized(store) { store.messages.any { it.contactId == 2L && it.mediaType == "image" && it.userId == 1L } } }
        // A media row has no text, so the newest row reads "" and its imgMediaReceived view is
        // visible.
        waitUntil { chatList(chat).adapter!!.itemCount == 4 && chatTexts(chat).first() == "" }
        assertEquals(View.VISIBLE, laidOutRows(chatList(chat)).first().findViewById<View>(R.id.imgMediaReceived).visibility)

        // A camera photo is stored in the media store and uploaded from there.
        shadowOf(chat.application).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
        click(chat, R.id.btnOptions)
        click(chat, R.id.btnPhoto)
        val camera = shadowOf(chat).nextStartedActivityForResult.intent
        // The camera result carries a 4 by 4 bitmap in the "data" extra; a second image message
        // from user 1 must then reach the server.
        shadowOf(chat).receiveResult(camera, android.app.Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        waitUntil { synchronized(store) { store.messages.count { it.contactId == 2L && it.mediaType == "image" && it.userId == 1L } == 2 } }
    }

    @Test
    fun aMessageArrivingAtTheStandInShowsOnceInTheOpenConversationAndIsRead() {
        val main = openInbox()
        val chat = openConversation(main, "Alice Turner")
        waitUntil { chatTexts(chat).size == 10 }
        // The view model's private pusher field is read by reflection so the test can wait until
        // the screen listens before the contact writes in.
        val pusher = MessageViewModel::class.java.getDeclaredField("pusher").apply { isAccessible = true }.get(chat.viewModel) as Pusher
        // Contact 1's conversation listens on the channel "mobile.contact.1".
        waitUntil { pusher.getChannel("mobile.contact.1")?.isSubscribed == true }

        contactWritesIn(1, "Is Friday still ok?")
        waitUntil { chatTexts(chat).first() == "Is Friday still ok?" }
        waitUntil { synchronized(store) { store.messages.last().read } }
        // Shown exactly once and the count going from 10 to 11 prove the pushed message was not
        // added twice.
        assertEquals(1, chatTexts(chat).count { it == "Is Friday still ok?" })
        assertEquals(11, chatList(chat).adapter!!.itemCount)
        // The inbox behind moves the conversation to the top.
        waitUntil { inboxNames(main).first() == "Alice Turner" }
    }

    @Test
    fun aLongPressCopiesAText() {
        val chat = openConversation(openInbox(), "Alice Turner")
        waitUntil { chatTexts(chat).size == 10 }
        // Row 1 is the second-newest message; a long press puts its text on the clipboard as the
        // first clip item.
        laidOutRows(chatList(chat))[1].performLongClick()
        val clipboard = chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Also, can I move my next visit to March?", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aNewChatOpensForAPickedContact() {
        val main = openInbox()
        // Waits until all 14 contacts of team "1" are synced, so the picker can list Maya Singh.
        waitUntil { App.repositoryContact.getContacts("", "1").size == 14 }
        click(main, R.id.btnOptions)
        click(main, R.id.btnNewMessage)
        val picker = startedBy(main, MessagesStartChatActivity::class.java)
        val contacts = picker.findViewById<RecyclerView>(R.id.contactRecyclerView)
        waitUntil { laidOutRows(contacts).any { it.findViewById<TextView>(R.id.lblUsername).text == "Maya Singh" } }
        laidOutRows(contacts).first { it.findViewById<TextView>(R.id.lblUsername).text == "Maya Singh" }.performClick()
        // Picking a contact opens a conversation with that name in the header and the message
        // field enabled.
        val chat = startedBy(picker, MessageChatContactActivity::class.java)
        assertEquals("Maya Singh", chat.findViewById<TextView>(R.id.lblContactName).text)
        assertTrue(chat.findViewById<EditText>(R.id.txtMessage).isEnabled)
    }
}
