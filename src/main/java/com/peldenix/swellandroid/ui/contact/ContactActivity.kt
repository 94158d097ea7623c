/*
 * Shows a searchable, paged list of contacts from ContactViewModel and routes taps to the detail,
 * add and chat screens. onCreate wires three LiveData observers: error text becomes a Toast, the
 * loading flag toggles a progress view, and each contacts list rebuilds the adapter and restores
 * the scroll position. Reaching the end of the list, submitting a search or pressing the search
 * close button each ask the view model for contacts again. The selected contact is handed to other
 * screens through the shared FilterForm.instance, and onResume leaves for the chat screen whenever
 * MessageChatParam.instance holds a message.
 */
package com.peldenix.swellandroid.ui.contact

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ViewModel.ContactViewModel
import com.peldenix.swellandroid.ui.filter.FilterForm
import com.peldenix.swellandroid.ui.messages.MessageChatContactActivity
import com.peldenix.swellandroid.ui.messages.MessageChatParam
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ContactActivity : AppCompatActivity() {
    /**
     * First fully visible row saved when the end of the list is reached, so the next list can
     * reopen at the same place instead of the top.
     */
    private var lastItemShowed = 0
    private lateinit var viewManager: LinearLayoutManager
    private lateinit var adapterContacts: RecyclerView.Adapter<ContactAdapter.MyViewContact>
    private lateinit var viewModelContact: ContactViewModel

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        try {
            // Runs before onResume, whose redirect to the chat screen depends on
            // MessageChatParam.instance.message.
            MessageChatParam.instance.destroy()
            viewModelContact = ContactViewModel(applicationContext)
            viewManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.contactRecyclerView).layoutManager = viewManager
            // The Toast is launched on the main dispatcher, whichever thread the observer runs on.
            viewModelContact.errorMessage
                    .observe(this,  Observer { value ->
                        GlobalScope.launch(Dispatchers.Main) {
                            Toast.makeText(applicationContext, value, Toast.LENGTH_SHORT).show()
                        }
                    })
            viewModelContact.isLoading
                    .observe(this,  Observer {value ->
                        (findViewById(R.id.formViewLoading) as View).visibility = if (value) View.VISIBLE else View.GONE
                    })
            // With a null contacts LiveData no observer is registered and the list is never
            // filled.
            viewModelContact.contacts?.observe(this, Observer { result ->
                result ?: return@Observer
                (findViewById(R.id.contactViewBackground) as View).visibility = if (result.size == 0) View.VISIBLE else View.GONE
                // Each new list gets a new adapter, so the click handler and the scroll position
                // must be set again below.
                adapterContacts = ContactAdapter(result.toTypedArray())
                adapterContacts.notifyDataSetChanged()
                (adapterContacts as ContactAdapter).onItemClick = {
                    FilterForm.instance.contact = it
                    startActivity(Intent(applicationContext, ContactDetailActivity::class.java))
                    overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                }
                findViewById<RecyclerView>(R.id.contactRecyclerView).setHasFixedSize(true)
                (findViewById(R.id.contactRecyclerView) as RecyclerView).adapter = adapterContacts
                // Example: if row 15 was the first fully visible row when paging began, the new
                // list opens scrolled to row 15.
                findViewById<RecyclerView>(R.id.contactRecyclerView).scrollToPosition(lastItemShowed)
                // Loads more contacts once the list has been scrolled to its end
                // Each new list replaces the paging listener of the last one.
                findViewById<RecyclerView>(R.id.contactRecyclerView).clearOnScrollListeners()
                findViewById<RecyclerView>(R.id.contactRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    public override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        if (!recyclerView.canScrollVertically(2) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            lastItemShowed = viewManager.findFirstCompletelyVisibleItemPosition()
                            // Only asks for more while no load is running; a null loading flag
                            // counts as not loading.
                            if (viewModelContact.isLoading.value != true) {
                                viewModelContact.fetchContacts()
                            }
                        }
                    }
                })
            })
            (findViewById(R.id.searchContact) as SearchView)
                    .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        public override fun onQueryTextSubmit(query: String): Boolean {
                            viewModelContact.fetchContacts(query, true)
                            // Returning false leaves the SearchView free to run its default submit
                            // handling.
                            return false;
                        }

                        public override fun onQueryTextChange(newText: String): Boolean {
                            return false;
                        }
                    })
            try {
                // The close button of the search field clears the query and reloads all contacts
                var closeButton: ImageView
                // If the platform has no such id, getIdentifier yields 0, the lookup below finds
                // no view, the cast throws, and the catch leaves search working without the close
                // handler.
                val id: Int = (findViewById(R.id.searchContact) as SearchView).context.getResources().getIdentifier("android:id/search_close_btn", null, null);
                closeButton = (findViewById(R.id.searchContact) as SearchView).findViewById(id) as ImageView
                closeButton.setOnClickListener {
                    viewModelContact.fetchContacts("", true)
                    // Also clears the text shown in the search field so it matches the unfiltered
                    // list.
                    findViewById<SearchView>(R.id.searchContact).setQuery("", true)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e("ERROR ", ">>>>> " + ex.localizedMessage + " <<<<<")
            }
            findViewById<FloatingActionButton>(R.id.btnNewContact).setOnClickListener {
                // A contact left in FilterForm by an earlier add would open the form in edit mode.
                FilterForm.instance.contact = null
                startActivity(Intent(this, ContactAddActivity::class.java))
                overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
            }
            // Starts the first load once all observers and listeners are in place.
            viewModelContact.fetchContacts()
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e("ERROR ", ">>>>> " + ex.localizedMessage + " <<<<<")
            // Any failure during setup logs the error and closes the screen.
            onBackPressed()
        }
    }

    /**
     * Finishes without calling super so that the closing animation below is the one that plays.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
    }

    override fun onResume() {
        super.onResume()
        // A pending message means the user should be in the chat, so this screen is finished and
        // replaced by the chat contact screen.
        if (MessageChatParam.instance.message != null) {
            finish()
            startActivity(Intent(applicationContext, MessageChatContactActivity::class.java))
            overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
        }
    }
}
