/*
 * Lets the user pick a contact to start a chat with, from a searchable, paged contact list
 * supplied by ContactViewModel. onCreate connects the view model's error, loading and contact
 * LiveData to the views and then requests the first page. Each emitted list rebuilds the adapter
 * and re-attaches a scroll listener that fetches more once the list rests at its bottom. Tapping a
 * contact, or resuming while FilterForm holds a contact, stores a Message for that contact in
 * MessageChatParam, finishes this screen and opens the chat screen.
 */
package com.peldenix.swellandroid.ui.messages

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ViewModel.ContactViewModel
import com.peldenix.swellandroid.ui.contact.ContactAdapter
import com.peldenix.swellandroid.ui.contact.ContactAddActivity
import com.peldenix.swellandroid.ui.filter.FilterForm

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MessagesStartChatActivity : AppCompatActivity() {
    private lateinit var viewModelContact: ContactViewModel
    private lateinit var adapterContacts: RecyclerView.Adapter<ContactAdapter.MyViewContact>
    private lateinit var viewManager: LinearLayoutManager
    /**
     * Position of the first fully visible row when paging was last triggered. Each new list
     * scrolls back to it, so loading more does not jump to the top.
     */
    private var lastItemShowed = 0

    private val contactRecyclerView by lazy { findViewById<RecyclerView>(R.id.contactRecyclerView) }
    private val messagesStartChatViewLoading by lazy { findViewById<View>(R.id.messagesStartChatViewLoading) }
    private val contactViewBackground by lazy { findViewById<View>(R.id.contactViewBackground) }
    private val searchContact by lazy { findViewById<SearchView>(R.id.searchContact) }
    private val btnNewContact by lazy { findViewById<View>(R.id.btnNewContact) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages_start_chat)

        // If any setup step throws, the trace is printed and the screen closes through
        // onBackPressed, which also destroys FilterForm.
        try {
            viewModelContact = ContactViewModel(applicationContext)

            viewManager = LinearLayoutManager(this)

            contactRecyclerView.layoutManager = viewManager

            viewModelContact.errorMessage.observe(this, Observer<String> { error ->
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(
                        applicationContext,
                        error,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })

            viewModelContact.isLoading.observe(this, Observer<Boolean> { isLoading ->
                messagesStartChatViewLoading.visibility =
                    if (isLoading) View.VISIBLE else View.GONE
            })

            // contacts is nullable on the view model. If it is null, no list observer is
            // registered at all, and null emissions are ignored.
            viewModelContact.contacts?.observe(this, Observer<ArrayList<Contact>?> { contacts ->
                contacts ?: return@Observer
                // The empty-state background is shown only when the list holds zero contacts.
                contactViewBackground.visibility =
                    if (contacts.size == 0) View.VISIBLE else View.GONE

                // A fresh adapter is built from every emitted list instead of updating the old
                // one, so the click handler and scroll listener below must be attached again each
                // time.
                adapterContacts = ContactAdapter(contacts.toTypedArray())
                adapterContacts.notifyDataSetChanged()

                (adapterContacts as ContactAdapter).onItemClick = { contact ->
                    closeAndOpenChat(contact)
                }

                contactRecyclerView.setHasFixedSize(true)
                contactRecyclerView.adapter = adapterContacts
                contactRecyclerView.scrollToPosition(lastItemShowed)
                // Each new list replaces the paging listener of the last one.
                contactRecyclerView.clearOnScrollListeners()
                contactRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)

                        // Load more contacts once the list has stopped at its bottom end
                        if (!recyclerView.canScrollVertically(2) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            lastItemShowed =
                                viewManager.findFirstCompletelyVisibleItemPosition()

                            // Skipping the fetch while loading is in progress keeps repeated idle
                            // events at the bottom from starting duplicate requests.
                            if (viewModelContact.isLoading.value != true) {
                                viewModelContact.fetchContacts()
                            }
                        }
                    }
                });
            });

            searchContact.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // A submitted query fetches with the query and the true flag. Returning false
                    // leaves SearchView's default handling in place, and typing alone triggers
                    // nothing.
                    viewModelContact.fetchContacts(query, true)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return false
                }
            })

            btnNewContact.setOnClickListener {
                startActivity(Intent(this, ContactAddActivity::class.java))
                overridePendingTransition(
                    R.anim.nav_default_pop_enter_anim,
                    R.anim.nav_default_pop_exit_anim
                )
            }

            // The first fetch runs only after every observer and listener above is attached.
            viewModelContact.fetchContacts()
        } catch (error: Exception) {
            error.printStackTrace()
            onBackPressed()
        }
    }

    fun closeAndOpenChat(contact: Contact) {
        // Finishing before starting the chat takes this screen off the back stack, so going back
        // from the chat does not return here.
        finish()
        // The selected contact reaches the chat screen through the shared MessageChatParam
        // instance; the Intent itself carries no extras.
        MessageChatParam.instance.message = Message(contact = contact)
        startActivity(Intent(applicationContext, MessageChatContactActivity::class.java))
        overridePendingTransition(
            R.anim.nav_default_pop_enter_anim,
            R.anim.nav_default_pop_exit_anim
        )
    }

    override fun onBackPressed() {
        FilterForm.instance.destroy()
        finish()
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
    }

    override fun onResume() {
        // When FilterForm holds a contact at resume time, the list is bypassed and that contact's
        // chat opens at once.
        val contact = FilterForm.instance.contact
        if (contact != null) {
            closeAndOpenChat(contact)
        }
        super.onResume()
    }
}
