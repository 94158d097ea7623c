package com.peldenix.swellandroid

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.ui.contact.ContactAddActivity
import com.peldenix.swellandroid.ui.invite.InviteActivity
import com.peldenix.swellandroid.ui.util.AlertActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import standin.StoredInvite

@RunWith(RobolectricTestRunner::class)
class InviteTest {

    private val store get() = StandInServer.store

    /**
     * An invite counts only when all three ids match, so a repeated send raises the count above
     * one.
     */
    private fun invites(contactId: Long, locationId: Long, campaignId: Long): List<StoredInvite> = synchronized(store) {
        store.invites.filter { it.contactId == contactId && it.locationId == locationId && it.campaignId == campaignId }
    }

    /** Opens the invite screen from the main bar and waits for its three lists. */
    private fun openInvite(main: MainActivity): InviteActivity {
        main.supportActionBar!!.customView.findViewById<View>(R.id.imgInvite).performClick()
        val invite = startedBy(main, InviteActivity::class.java)
        waitUntil {
            // Each of the three lists must show more than one cell. In the contact list, that
            // means at least one real contact has loaded after the add cell.
            listOf(R.id.contactRecyclerView, R.id.locationRecyclerView, R.id.campaignRecyclerView)
                .all { (invite.findViewById<RecyclerView>(it).adapter?.itemCount ?: 0) > 1 }
        }
        return invite
    }

    /** Taps cell `position` of a list and returns its title. */
    private fun choose(invite: InviteActivity, listId: Int, position: Int, titleId: Int = R.id.txtTitle): String {
        // The title is read from the same cell that was tapped.
        val cell = rowAt(invite.findViewById(listId), position)
        cell.performClick()
        return cell.findViewById<TextView>(titleId).text.toString()
    }

    /** Apply succeeded: the invite screen closed and the confirmation opened. */
    private fun assertConfirmed(invite: InviteActivity) {
        // Apply sends asynchronously. The invite screen finishes on success, and the confirmation
        // is the activity it started.
        waitUntil { invite.isFinishing }
        val alert = startedBy(invite, AlertActivity::class.java)
        assertEquals("Invite sent", alert.findViewById<TextView>(R.id.lblAlertMessage).text.toString())
        alert.findViewById<View>(R.id.btnAlertClose).performClick()
        // The confirmation's button only finishes that screen.
        assertTrue(alert.isFinishing)
    }

    @Test
    fun anInviteWithContactLocationAndCampaignReachesTheServerAndIsConfirmed() {
        val invite = openInvite(signIn())
        // Cell 0 is the "+" cell; contacts follow by name.
        assertEquals("Alice Turner", choose(invite, R.id.contactRecyclerView, 1, R.id.lblUsername))
        // Location cell 2 and campaign cell 1 stand for location id 3 and campaign id 2, the ids
        // the invites(1, 3, 2) check below counts.
        assertEquals("Bayside Dental Westfield", choose(invite, R.id.locationRecyclerView, 2))
        assertEquals("Whitening Promo", choose(invite, R.id.campaignRecyclerView, 1))
        invite.findViewById<View>(R.id.btnApply).performClick()
        assertConfirmed(invite)
        assertEquals(1, invites(1, 3, 2).size)
    }

    @Test
    fun applyWithoutALocationSaysSoAndAnApplyAfterChoosingOneSends() {
        val invite = openInvite(signIn())
        choose(invite, R.id.contactRecyclerView, 1, R.id.lblUsername)
        choose(invite, R.id.campaignRecyclerView, 1)
        // No location was chosen, so Apply stops with a toast and stores nothing.
        invite.findViewById<View>(R.id.btnApply).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Choose the location" }
        assertTrue(invites(1, 3, 2).isEmpty())

        // The earlier contact and campaign choices are kept; only a location is added before the
        // second Apply.
        choose(invite, R.id.locationRecyclerView, 2)
        invite.findViewById<View>(R.id.btnApply).performClick()
        assertConfirmed(invite)
        assertEquals(1, invites(1, 3, 2).size)
    }

    @Test
    fun aRepeatedInviteAsksToOverrideAndYesSendsItAgain() {
        val invite = openInvite(signIn())
        // Alice already has an invite for the first location and campaign.
        choose(invite, R.id.contactRecyclerView, 1, R.id.lblUsername)
        // Cell 0 of the location list and of the campaign list stand for location id 1 and
        // campaign id 1, the pair Alice already has.
        choose(invite, R.id.locationRecyclerView, 0)
        choose(invite, R.id.campaignRecyclerView, 0)
        invite.findViewById<View>(R.id.btnApply).performClick()

        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith("Would you like to override?"))
        // While the dialog is open, nothing new is stored; only the positive button sends the
        // second invite.
        assertEquals(1, invites(1, 1, 1).size)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertConfirmed(invite)
        assertEquals(2, invites(1, 1, 1).size)
    }

    @Test
    fun aContactAddedWithPlusIsTheTargetOfThatInviteOnly() {
        val main = signIn()
        val invite = openInvite(main)
        // The add image in contact cell 0 opens the contact form from the invite screen.
        rowAt(invite.findViewById(R.id.contactRecyclerView), 0).findViewById<View>(R.id.imgAdd).performClick()
        val form = startedBy(invite, ContactAddActivity::class.java)
        form.findViewById<EditText>(R.id.txtName).setText("Rita Vance")
        form.findViewById<EditText>(R.id.txtPhone).setText("+15550109999")
        form.findViewById<EditText>(R.id.txtEmail).setText("rita@mail.example")
        form.findViewById<View>(R.id.btnAddContact).performClick()
        waitUntil { form.isFinishing }
        val rita = synchronized(store) { store.contacts.first { it.name == "Rita Vance" } }

        // Back on the invite screen, the new contact is already chosen, so only a location and a
        // campaign are tapped.
        returnTo(invite)
        choose(invite, R.id.locationRecyclerView, 2)
        choose(invite, R.id.campaignRecyclerView, 1)
        invite.findViewById<View>(R.id.btnApply).performClick()
        assertConfirmed(invite)
        assertEquals(1, invites(rita.id, 3, 2).size)

        // A later invite screen starts with no contact.
        val next = openInvite(main)
        // Same location and campaign as before, but no contact is tapped.
        choose(next, R.id.locationRecyclerView, 2)
        choose(next, R.id.campaignRecyclerView, 1)
        next.findViewById<View>(R.id.btnApply).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Choose the contact" }
        // The refused send stores nothing, so Rita still has a single invite.
        assertEquals(1, invites(rita.id, 3, 2).size)

        // Its "+" opens an empty form, not the contact added before.
        rowAt(next.findViewById(R.id.contactRecyclerView), 0).findViewById<View>(R.id.imgAdd).performClick()
        // The form opened from the new screen's add cell starts with an empty name.
        assertEquals("", startedBy(next, ContactAddActivity::class.java).findViewById<EditText>(R.id.txtName).text.toString())
    }
}
