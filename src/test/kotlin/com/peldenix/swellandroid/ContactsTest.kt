package com.peldenix.swellandroid

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.ui.contact.ContactActivity
import com.peldenix.swellandroid.ui.contact.ContactAddActivity
import com.peldenix.swellandroid.ui.contact.ContactDetailActivity
import com.peldenix.swellandroid.ui.location.LocationActivity
import com.peldenix.swellandroid.ui.messages.MessageChatContactActivity
import com.peldenix.swellandroid.ui.messages.MessageChatParam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    /**
     * A getter, so each use reads StandInServer.store as it is at that moment.
     */
    private val store get() = StandInServer.store

    /**
     * Filters under the store's lock, the same lock every store access here takes. filter returns
     * a new list, so the result can be used after the lock is released.
     */
    private fun teamContacts(teamId: Long) = synchronized(store) { store.contacts.filter { it.teamId == teamId } }

    /** Signs in, waits until the login has copied the current team's contacts into SQLite, opens the list. */
    private fun openContacts(): ActivityController<ContactActivity> {
        signIn()
        // signIn must have set both the current team and its id, or the !! throws.
        val teamId = CurrentUser.team.value!!.id!!
        waitUntil { App.repositoryContact.getContacts("", teamId.toString()).size == teamContacts(teamId).size }
        // setup() takes the activity from create through resume and makes it visible.
        return Robolectric.buildActivity(ContactActivity::class.java).setup()
    }

    /** Lays a list out tall enough for all its rows and returns them. */
    private fun rows(list: RecyclerView): List<View> {
        // With an exact height of 100000 px, the list lays out every row instead of only those
        // that fit a screen. childCount then equals the number of rows, as long as their total
        // height stays under that.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 100000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Each row must contain an lblUsername TextView.
     */
    private fun names(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.lblUsername).text.toString() }

    /** Taps the list row of `name` and opens the detail screen it starts. */
    private fun openDetail(contacts: ContactActivity, name: String): ContactDetailActivity {
        val list = contacts.findViewById<RecyclerView>(R.id.contactRecyclerView)
        // The list fills asynchronously, so the tap waits until the name appears.
        waitUntil { name in names(list) }
        // rows and names lay out the same list again, so the index found by names points to the
        // same row.
        rows(list)[names(list).indexOf(name)].performClick()
        // nextStartedActivity removes the intent the click queued. The detail screen is built from
        // that intent, so it receives the same extras.
        val intent = shadowOf(contacts).nextStartedActivity
        assertEquals(ContactDetailActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ContactDetailActivity::class.java, intent).setup().get()
    }

    private fun openAddForm(contacts: ContactActivity): ContactAddActivity {
        contacts.findViewById<View>(R.id.btnNewContact).performClick()
        val intent = shadowOf(contacts).nextStartedActivity
        return Robolectric.buildActivity(ContactAddActivity::class.java, intent).setup().get()
    }

    @Test
    fun listShowsTheTeamsContactsSearchNarrowsThemAndATapOpensTheDetail() {
        val contacts = openContacts().get()
        val list = contacts.findViewById<RecyclerView>(R.id.contactRecyclerView)
        val all = teamContacts(CurrentUser.team.value!!.id!!).map { it.name }.sorted()
        // all is sorted, so the list must show the team's contacts ordered by name.
        waitUntil { names(list) == all }

        val search = contacts.findViewById<SearchView>(R.id.searchContact)
        // Submits the query. The lower-case "brian" is expected to find "Brian Lopez" alone.
        search.setQuery("brian", true)
        waitUntil { names(list) == listOf("Brian Lopez") }
        // The clear button has a framework id, so it is looked up by name at run time.
        val close = contacts.resources.getIdentifier("android:id/search_close_btn", null, null)
        search.findViewById<View>(close).performClick()
        waitUntil { names(list) == all }

        val detail = openDetail(contacts, "Alice Turner")
        assertEquals("Alice Turner", detail.findViewById<EditText>(R.id.txtUsername).text.toString())
        assertEquals("alice.turner@example.com", detail.findViewById<EditText>(R.id.txtEmail).text.toString())
        // Only digits are compared, so any formatting in the phone field does not matter.
        assertEquals("14155550101", detail.findViewById<EditText>(R.id.txtPhone).text.toString().filter { it.isDigit() })
        // Read from the local copy: its locations come back only when they were stored with their team.
        assertEquals(2, detail.findViewById<RecyclerView>(R.id.locationsRecicleView).adapter!!.itemCount)
        val avatar = detail.findViewById<ImageView>(R.id.imgUser).drawable as TextDrawable
        // The avatar shows the initials of the two name parts, separated by a space, drawn on the
        // gray background colour.
        assertEquals("A T", avatar.text)
        assertEquals(ContextCompat.getColor(detail, R.color.colorBackgroundGray), avatar.color)
    }

    @Test
    fun anAddedContactReachesTheStandInTheLocalCopyAndTheList() {
        val contacts = openContacts().get()
        val form = openAddForm(contacts)
        form.findViewById<EditText>(R.id.txtName).setText("Nora Quist")
        form.findViewById<EditText>(R.id.txtPhone).setText("+1 415 555 0199")
        form.findViewById<EditText>(R.id.txtEmail).setText("nora@example.com")
        form.findViewById<View>(R.id.btnLocation).performClick()
        // The form starts the location picker. Building it from the form's queued intent and
        // tapping a row picks that location for the form.
        val locations = Robolectric.buildActivity(LocationActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()
        val locationList = locations.findViewById<RecyclerView>(R.id.overviewRecyclerView)
        waitUntil { rows(locationList).isNotEmpty() }
        rows(locationList).first { it.findViewById<TextView>(R.id.txtTitle).text == "Bayside Dental Downtown" }.performClick()
        form.findViewById<View>(R.id.btnAddContact).performClick()
        // Saving is asynchronous. The form finishing marks that the save completed.
        waitUntil { form.isFinishing }

        val added = synchronized(store) { store.contacts.single { it.name == "Nora Quist" } }
        assertEquals("+1 415 555 0199", added.phone)
        assertEquals("nora@example.com", added.email)
        // Picking "Bayside Dental Downtown" must store location id 1 with the contact.
        assertEquals(listOf(1L), added.locationIds)
        val local = App.repositoryContact.getContacts("Nora Quist", "1").single()
        assertEquals(added.id, local.id)
        assertEquals(listOf("Bayside Dental Downtown"), local.locations!!.map { it.name })
        // A new list activity reads the local copy again and must include the new contact.
        val reopened = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        waitUntil { "Nora Quist" in names(reopened.findViewById(R.id.contactRecyclerView)) }

        // The next "add" is an empty form, not an edit of the contact just added.
        val next = openAddForm(contacts)
        // Reuses the first list activity; openAddForm takes the next intent that this activity
        // starts.
        assertNotEquals("Edit Contact", next.findViewById<TextView>(R.id.lblInvite).text.toString())
        assertEquals("", next.findViewById<EditText>(R.id.txtName).text.toString())
    }

    @Test
    fun aMalformedEmailShowsTheStandInsMessageAndAddsNothing() {
        val contacts = openContacts().get()
        // The store's size is read before and after the attempt to show that nothing was added.
        val before = synchronized(store) { store.contacts.size }
        val form = openAddForm(contacts)
        form.findViewById<EditText>(R.id.txtName).setText("Nora Quist")
        form.findViewById<EditText>(R.id.txtEmail).setText("nora-at-example")
        form.findViewById<View>(R.id.btnAddContact).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("The email must be a valid email address.") == true }
        assertEquals(before, synchronized(store) { store.contacts.size })
        // The form stays open, so the user can correct the email.
        assertTrue(!form.isFinishing)
    }

    @Test
    fun anEditOfTheDetailIsSaved() {
        val contacts = openContacts().get()
        val detail = openDetail(contacts, "Brian Lopez")
        // The first btnEdit tap turns editing on.
        detail.findViewById<View>(R.id.btnEdit).performClick()
        detail.findViewById<EditText>(R.id.txtUsername).setText("Brian Lopez-Hale")
        detail.findViewById<View>(R.id.btnSave).performClick()
        // Contact id 2 is Brian Lopez. The first wait ends when the save reaches the store. The
        // second wait ends when the local copy finds id 2 under the new name in team 1.
        waitUntil { synchronized(store) { store.contact(2)!!.name } == "Brian Lopez-Hale" }
        waitUntil { App.repositoryContact.getContacts("Brian Lopez-Hale", "1").singleOrNull()?.id == 2L }
    }

    @Test
    fun phoneDialsEmailComposesAndChatOpensTheConversation() {
        val controller = openContacts()
        val contacts = controller.get()
        val detail = openDetail(contacts, "Alice Turner")

        // With editing off, tapping the phone field dials. The tel: URI keeps the number as
        // stored, spaces included.
        detail.findViewById<View>(R.id.txtPhone).performClick()
        val dial = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+1 415 555 0101", dial.data.toString())
        // In edit mode, the phone icon and the email field start nothing. The second btnEdit tap
        // below turns edit mode off again.
        detail.findViewById<View>(R.id.btnEdit).performClick()
        detail.findViewById<View>(R.id.imgPhone).performClick()
        detail.findViewById<View>(R.id.txtEmail).performClick()
        assertNull(shadowOf(detail).nextStartedActivity)
        detail.findViewById<View>(R.id.btnEdit).performClick()

        detail.findViewById<View>(R.id.imgEmail).performClick()
        // The email goes through a chooser, so the mail intent is the chooser's EXTRA_INTENT.
        val mail = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("alice.turner@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        detail.findViewById<View>(R.id.imgChat).performClick()
        // Chat finishes the detail screen. The list starts the conversation only after it has been
        // paused and resumed.
        assertTrue(detail.isFinishing)
        controller.pause().resume()
        val chat = shadowOf(contacts).nextStartedActivity
        assertEquals(MessageChatContactActivity::class.java.name, chat.component!!.className)
        // The shared MessageChatParam carries contact 1, Alice Turner, to the chat screen.
        assertEquals(1L, MessageChatParam.instance.message!!.contact!!.id)
    }

    @Test
    fun loginCopiesEveryTeamsContactsWithLocationsAndSearchesAnswerFromTheCopy() {
        val contacts = openContacts().get()
        val teams = synchronized(store) { store.teams.map { it.id } }
        // Every team in the store must be copied, not only the current one. Contact ids are
        // compared sorted, team by team.
        waitUntil { teams.all { id -> App.repositoryContact.getContacts("", id.toString()).mapNotNull { it.id }.sorted() == teamContacts(id).map { it.id }.sorted() } }
        val alice = App.repositoryContact.getContacts("alice", "1").single()
        // Alice's locations must come back with the local copy.
        assertEquals(listOf("Bayside Dental Downtown", "Bayside Dental Harbor Point"), alice.locations!!.mapNotNull { it.name }.sorted())

        // Renamed on the stand-in only: the old name can be found only in the local copy.
        synchronized(store) { store.contact(2)!!.name = "Brian Renamed" }
        contacts.findViewById<SearchView>(R.id.searchContact).setQuery("Brian Lopez", true)
        waitUntil { names(contacts.findViewById(R.id.contactRecyclerView)) == listOf("Brian Lopez") }
    }
}
