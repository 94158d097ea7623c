/*
 * Builds an invite from three horizontal lists of contacts, locations and campaigns, each fed by
 * its own view model's LiveData, and sends it through InviteViewModel. Tapping a cell stores the
 * choice in the invite view model and tells that list's view model to select it. Submitting a
 * search clears the matching choice and drops the list's adapter, so the next list the view model
 * emits builds a fresh one. The form overlay follows the three list view models' loading flags,
 * while the invite overlay follows the invite view model's own. On resume, a contact left in
 * InviteParam by the add screen is inserted and selected.
 */
package com.peldenix.swellandroid.ui.invite

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.CampaignViewModel
import com.peldenix.swellandroid.ViewModel.ContactViewModel
import com.peldenix.swellandroid.ViewModel.InviteViewModel
import com.peldenix.swellandroid.ViewModel.LocationViewModel
import com.peldenix.swellandroid.ui.campaign.CampaignCellAdapter
import com.peldenix.swellandroid.ui.contact.ContactAddActivity
import com.peldenix.swellandroid.ui.contact.ContactAdapterCell
import com.peldenix.swellandroid.ui.filter.FilterForm
import com.peldenix.swellandroid.ui.location.LocationAdapter
import com.peldenix.swellandroid.ui.util.AlertActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InviteActivity : AppCompatActivity() {
    /**
     * The three adapters are assigned only inside the list observers, when their RecyclerView has
     * no adapter, and are read afterwards to call notifyDataSetChanged.
     */
    lateinit var adapterContacts: RecyclerView.Adapter<ContactAdapterCell.MyViewContact>
    lateinit var adapterLocations: RecyclerView.Adapter<LocationAdapter.MyViewLocation>
    lateinit var adapterCampaign: RecyclerView.Adapter<CampaignCellAdapter.MyViewCampaign>
    /**
     * The view models are plain fields built when the activity object is created, so each new
     * instance of this screen starts with its own view models.
     */
    val viewModelContact: ContactViewModel = ContactViewModel(SwellContext.appContext)
    /**
     * Assigned midway through onCreate. checkLoading reads it, which works because LiveData
     * observers registered in onCreate first receive values once the activity is started, after
     * onCreate has returned.
     */
    lateinit var viewModelLocation: LocationViewModel
    val viewModelCampaign: CampaignViewModel = CampaignViewModel(SwellContext.appContext)
    /**
     * Holds the chosen contact, location and campaign, which the cell clicks, the searches, the
     * close buttons and onResume all write.
     */
    val viewModelInvite: InviteViewModel = InviteViewModel()

    // The views of activity_invite, looked up once after setContentView.
    private val searchLocation by lazy { findViewById<SearchView>(R.id.searchLocation) }
    private val searchCampaign by lazy { findViewById<SearchView>(R.id.searchCampaign) }
    private val searchContact by lazy { findViewById<SearchView>(R.id.searchContact) }
    private val inviteViewLoading by lazy { findViewById<View>(R.id.inviteViewLoading) }
    private val contactRecyclerView by lazy { findViewById<RecyclerView>(R.id.contactRecyclerView) }
    private val locationRecyclerView by lazy { findViewById<RecyclerView>(R.id.locationRecyclerView) }
    private val campaignRecyclerView by lazy { findViewById<RecyclerView>(R.id.campaignRecyclerView) }
    private val btnSearchLocation by lazy { findViewById<View>(R.id.btnSearchLocation) }
    private val btnSearchCampaign by lazy { findViewById<View>(R.id.btnSearchCampaign) }
    private val btnClose by lazy { findViewById<View>(R.id.btnClose) }
    private val btnApply by lazy { findViewById<View>(R.id.btnApply) }
    private val scrollView by lazy { findViewById<ScrollView>(R.id.scrollView) }
    private val formViewLoading by lazy { findViewById<View>(R.id.formViewLoading) }

    /**
     * The whole setup runs inside one try block. An exception at any step shows a toast with its
     * message, and the steps after it are skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_invite)
            // A contact added earlier, from this or another screen, is not this invite's target.
            InviteParam.instance.destroy()

            findViewById<View>(R.id.inviteViewLoading).bringToFront()

            // Only the contact search starts visible. The location and campaign searches are
            // toggled by their buttons.
            searchLocation.visibility = View.GONE
            searchCampaign.visibility = View.GONE
            searchContact.visibility = View.VISIBLE

            // The invite overlay is shown before isLoading first emits, so the screen starts
            // covered.
            inviteViewLoading.visibility = View.VISIBLE
            viewModelInvite.isLoading.observe(this, Observer {
                inviteViewLoading.visibility = if (it) View.VISIBLE else View.GONE
            })

            // After a successful send, the alert screen opens and onBackPressed clears FilterForm
            // and finishes this activity, so leaving the alert does not return here.
            viewModelInvite.inviteSent.observe(this, Observer {
                if (it) {
                    val intent = Intent(this, AlertActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                    this.onBackPressed()
                }
            })

            // The dialog text is the view model's message with the question appended. The empty
            // vertical layout is set as the dialog's custom view. Any failure while building the
            // dialog is printed and the dialog is skipped.
            viewModelInvite.overrideMessage.observe(this, Observer {
                try {
                    val builder = AlertDialog.Builder(this)
                    val layout = LinearLayout(this)
                    layout.orientation = LinearLayout.VERTICAL

                    builder.setMessage(it + " Would you like to override?")
                    builder.setTitle("Invite already sent")

                    builder.setView(layout)

                    // Yes repeats the send with the override flag true, the same call btnApply
                    // makes with false. No just dismisses.
                    builder.setPositiveButton("Yes") { a, b ->
                        viewModelInvite.sendInvite(SwellContext.appContext, true)
                    }
                    builder.setNegativeButton("No") { a, b ->
                    }
                    builder.show()

                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            })

            // The toast is launched on the main dispatcher and uses the application context, not
            // this activity.
            viewModelInvite.errorMessage.observe(this, Observer {
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(SwellContext.appContext, it, Toast.LENGTH_SHORT).show()
                }
            })

            // All three lists scroll horizontally and are not reversed.
            contactRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

            locationRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

            campaignRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

            //Contact
            viewModelContact.isLoading.observe(this, Observer {
                // Each of the three list view models' loading flags feeds the one shared form
                // overlay through checkLoading.
                checkLoading()
            })

            // An adapter is built only for a non-empty list when none is attached. It gets an
            // array copy of the list, so new content reaches the screen only after the adapter is
            // set to null, as the search, close and resume paths do. An empty first emission
            // leaves the list without an adapter.
            viewModelContact.contacts?.observe(this, Observer {
                if (it != null && it.size > 0) {
                    if (contactRecyclerView.adapter == null) {
                        adapterContacts = ContactAdapterCell(it.toTypedArray())
                        (adapterContacts as ContactAdapterCell).onItemClick = {
                            viewModelInvite.contact.value = it
                            viewModelContact.selectContact(it)
                        }
                        (adapterContacts as ContactAdapterCell).onAddClick = {
                            // The add form edits FilterForm.contact when set: clear it for a new contact.
                            FilterForm.instance.contact = null
                            val intent = Intent(this, ContactAddActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                        }
                        contactRecyclerView.setHasFixedSize(true)
                        contactRecyclerView.adapter = adapterContacts
                    }
                }
                // The guard keeps the lateinit adapter from being read before it is built, because
                // the RecyclerView only ever receives adapterContacts.
                if (contactRecyclerView.adapter != null) {
                    adapterContacts.notifyDataSetChanged()
                }
            })

            // A blank or whitespace-only submit just hides the location and campaign searches. Any
            // other text clears the chosen contact, drops the adapter and fetches matching
            // contacts.
            searchContact.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    if (query.trim().isEmpty()) {
                        hideAllSearchView()
                    }else{
                        viewModelInvite.contact.value = null
                        contactRecyclerView.adapter = null
                        viewModelContact.fetchContacts(query, true)
                    }
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return false
                }
            })
            // The platform's close button is looked up by its resource name. If the lookup or the
            // ImageView cast fails, the error is logged and the default close behaviour stays.
            try {
                val searchCloseButtonId = searchContact.context.resources
                        .getIdentifier("android:id/search_close_btn", null, null)
                val closeButton = searchContact.findViewById<View>(searchCloseButtonId) as ImageView
                // Close resets everything: it clears the chosen contact, drops the adapter,
                // refetches with an empty query and empties the search text.
                closeButton.setOnClickListener {
                    viewModelInvite.contact.value = null
                    contactRecyclerView.adapter = null
                    viewModelContact.fetchContacts("", true)
                    searchContact.setQuery("", true)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e("ERROR", ex.localizedMessage)
            }

            // This is the first contact load, with an empty query, made after the observers above
            // are registered.
            viewModelContact.fetchContacts("",false,true)
            //Location
            viewModelLocation = LocationViewModel(SwellContext.appContext)
            viewModelLocation.isLoading.observe(this, Observer {
                checkLoading()
            })

            // Unlike contacts, there is no emptiness check here, so an empty location list still
            // builds an adapter. Any failure in this observer is logged under its own tag.
            viewModelLocation.locations.observe(this, Observer {
                try {
                    if (locationRecyclerView.adapter == null) {
                        adapterLocations = LocationAdapter(it.toTypedArray())
                        (adapterLocations as LocationAdapter).onItemClick = {
                            viewModelInvite.location.value = it
                            viewModelLocation.selectLocation(it)
                        }
                        locationRecyclerView.setHasFixedSize(true)
                        locationRecyclerView.adapter = adapterLocations
                    }

                    adapterLocations.notifyDataSetChanged()
                } catch (ex: Exception) {
                    Log.e("Erro Location", ex.localizedMessage)
                }
            })

            // Toggle: the search's state is read before hideAllSearchView runs. A visible search
            // ends hidden, and a hidden one ends shown with the campaign search hidden. setFocus
            // does nothing when the result is hidden.
            btnSearchLocation.setOnClickListener {
                val shown = searchLocation.visibility == View.VISIBLE
                hideAllSearchView()
                searchLocation.visibility = if (shown) View.GONE else View.VISIBLE
                setFocus(searchLocation)
            }

            // This works the same way as the contact search, but clears the chosen location and
            // calls the location search instead.
            searchLocation.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    if (query.trim().isEmpty()) {
                        hideAllSearchView()
                    }else{
                        viewModelInvite.location.value = null
                        locationRecyclerView.adapter = null
                        viewModelLocation.searchLocation(query)
                    }
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return false
                }
            })
            try {
                val searchCloseButtonId = searchLocation.context.resources
                        .getIdentifier("android:id/search_close_btn", null, null)
                // The location close button resets the location choice and adapter and runs an
                // empty location search.
                val closeButton = searchLocation.findViewById<View>(searchCloseButtonId) as ImageView
                closeButton.setOnClickListener {
                    viewModelInvite.location.value = null
                    locationRecyclerView.adapter = null
                    viewModelLocation.searchLocation("")
                    searchLocation.setQuery("", true)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e("ERROR", ex.localizedMessage)
            }
            // This is the first location load, after the location observers are registered.
            viewModelLocation.fetchLocations()

            viewModelCampaign.isLoading.observe(this, Observer {
                checkLoading()
            })

            // The campaign observer follows the location observer's pattern, with no emptiness
            // check and no try block.
            viewModelCampaign.campaigns?.observe(this, Observer {
                if (campaignRecyclerView.adapter == null) {
                    adapterCampaign = CampaignCellAdapter(it.toTypedArray())
                    (adapterCampaign as CampaignCellAdapter).onItemClick = {
                        viewModelInvite.campaign.value = it
                        viewModelCampaign.selectCampaign(it)
                    }
                    campaignRecyclerView.setHasFixedSize(true)
                    campaignRecyclerView.adapter = adapterCampaign
                }

                adapterCampaign.notifyDataSetChanged()
            })

            // This is the same toggle as the location button, with the roles of the two searches
            // swapped.
            btnSearchCampaign.setOnClickListener {
                val shown = searchCampaign.visibility == View.VISIBLE
                hideAllSearchView()
                searchCampaign.visibility = if (shown) View.GONE else View.VISIBLE
                setFocus(searchCampaign)
            }

            // Submitting in the campaign search clears the chosen campaign and its adapter before
            // searching, or only hides the searches when the query is blank.
            searchCampaign.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    if (query.trim().isEmpty()) {
                        hideAllSearchView()
                    }else{
                        viewModelInvite.campaign.value = null
                        campaignRecyclerView.adapter = null
                        viewModelCampaign.searchCampaign(query)
                    }
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return false
                }
            })

            // Closing the contact search refetches contacts with only the empty query. Returning
            // false leaves SearchView's own close handling, clearing and collapsing the field, in
            // place.
            searchContact.setOnCloseListener {
                viewModelContact.fetchContacts("")
                false
            }
            try {
                val searchCloseButtonId = searchCampaign.context.resources
                        .getIdentifier("android:id/search_close_btn", null, null)
                val closeButton = searchCampaign.findViewById<View>(searchCloseButtonId) as ImageView
                // The campaign close button resets the campaign choice and adapter and runs an
                // empty campaign search.
                closeButton.setOnClickListener {
                    viewModelInvite.campaign.value = null
                    campaignRecyclerView.adapter = null
                    viewModelCampaign.searchCampaign("")
                    searchCampaign.setQuery("", true)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e("ERROR", ex.localizedMessage)
            }
            // This is the first campaign load, with an empty query.
            viewModelCampaign.fetchCampaigns("")

            btnClose.setOnClickListener {
                // This finishes directly, so unlike onBackPressed it neither clears FilterForm nor
                // applies that exit transition.
                finish()
            }

            btnApply.setOnClickListener {
                // The result is handled by the observers registered above on inviteSent,
                // overrideMessage and errorMessage.
                viewModelInvite.sendInvite(SwellContext.appContext,false)
            }


        }catch (ex:Exception){
            Toast.makeText(this, "Error :" + ex.localizedMessage,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hides only the location and campaign searches; the contact search always stays visible. It
     * always returns true.
     */
    fun hideAllSearchView():Boolean{
        searchLocation.visibility = View.GONE
        searchCampaign.visibility = View.GONE

        return true
    }

    /**
     * This acts only on a visible search. Setting iconified to false expands the field before
     * focus is requested.
     */
    fun setFocus(searchView: SearchView) {
        if (searchView.visibility == View.VISIBLE) {
            searchView.isIconifiedByDefault = true
            searchView.isFocusable = true
            searchView.isIconified = false
            searchView.requestFocusFromTouch()
            if(searchView != searchContact) {
                // The 500 ms delay lets layout settle after the visibility change before the
                // screen position is read. The form scrolls on by the view's screen y plus 50 px,
                // so a view at y = 800 moves 850 px up. The contact search is never scrolled to.
                Handler().postDelayed({
                    val coordinates = IntArray(2)
                    searchView.getLocationOnScreen(coordinates)
                    scrollView.scrollBy(0, coordinates[1] + 50)
                }, 500)
            }
        }
    }

    /**
     * The overlay stays visible while any of the three view models is loading. For example,
     * contacts true with the others false shows it, and all false hides it. It needs all three
     * flags to hold a value, because !! throws on null.
     */
    fun checkLoading(){
        formViewLoading.visibility = if(!(viewModelContact.isLoading.value!!||viewModelLocation.isLoading.value!!||viewModelCampaign.isLoading.value!!)) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        // A contact just added through the "+" cell drops the adapter so the list is rebuilt with
        // that contact added, and the contact becomes the invite's selection, once.
        InviteParam.instance.contact?.let {
            contactRecyclerView.adapter = null
            viewModelContact.addContactToListAndSelect(it)
            viewModelInvite.contact.value = it
            // Clearing InviteParam after use stops a later resume from inserting the same contact
            // again.
            InviteParam.instance.destroy()
        }
        super.onResume()
    }

    /**
     * Also reached from the inviteSent observer. It clears the shared FilterForm, finishes this
     * activity without calling super, and applies the default exit animation.
     */
    override fun onBackPressed() {
        FilterForm.instance.destroy()
        this.finish()
        overridePendingTransition(R.anim.nav_default_enter_anim,R.anim.nav_default_exit_anim)
    }
}
