/*
 * Holds the contact list screen state as LiveData and drives the contact data service for paged
 * fetching, local filtering, creating, updating and selecting contacts. allcontacts accumulates
 * every fetched page in arrival order, while contacts is what observers see: a filtered result, a
 * sorted copy or allcontacts itself. Paging relies on contactData from the last response and on
 * urlRequested to decide whether another request is needed. Service callbacks hop to
 * Dispatchers.Main through GlobalScope before touching any LiveData, because LiveData's value
 * setter must run on the main thread.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.ContactData
import com.peldenix.swellandroid.Model.ContactPost
import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.Service.DataServiceContact
import com.peldenix.swellandroid.Util.onlyHttps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactViewModel(private var context: Context) {

    val contacts: MutableLiveData<ArrayList<Contact>?> by lazy {MutableLiveData<ArrayList<Contact>?>()}
    val isLoading: MutableLiveData<Boolean> by lazy {MutableLiveData<Boolean>()}
    val errorMessage: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    private var dataService = DataServiceContact()
    /**
     * Every url handed to requestFetchContacts is appended here once its callback runs, including
     * failed requests.
     */
    private var urlRequested:ArrayList<String>? = null
    var allcontacts: ArrayList<Contact>? = null
    var contactData: ContactData? = null

    init {
        // Setting LiveData values here means the view model must be constructed on the main
        // thread.
        isLoading.value = false
        contacts.value = arrayListOf()
        urlRequested = arrayListOf()
    }

    /**
     * Matching is a case-sensitive substring test on the second to fourth components of Contact,
     * so "ann" matches "Joanne" but not "Ann". An empty search keeps every contact with at least
     * one non-null field of the three. When allcontacts is null, contacts becomes null.
     */
    fun filterContacts(search: String = "") {
        contacts.value = allcontacts?.filter { contact ->
            val (_, name, email, phoneNumber) = contact
            name?.contains(search) == true || email?.contains(search) == true || phoneNumber?.contains(search) == true
        }?.let { ArrayList(it) }
    }

    fun syncContacts() {
        dataService.syncAllTeamsContacts()
    }

    fun fetchContacts(search: String = "", resetPaging: Boolean = false, addEmptyContact:Boolean = false) {
        // Selection flags live on the shared Contact objects, so clearing them here also clears
        // them in the displayed list.
        resetContactSelected()

        if(resetPaging) {
            this.urlRequested = arrayListOf()
            this.contactData = null
            this.allcontacts = null
        }

        // When the last response was the final page, this returns before isLoading is set. Pass
        // resetPaging to start over.
        this.contactData?.meta?.let { meta ->
            if(meta.currentPage == meta.lastPage) {
                this.errorMessage.value = "No more contacts"
                return
            }
        }

        this.isLoading.value = true
        var url = ""
        // The next link from the previous response drives paging. Without one, url stays "" and
        // the checks below decide whether the first page is still needed.
        this.contactData?.links?.next?.let { it.onlyHttps }?.let {
            url = it
        } ?: run {
            // A list that was loaded but came back empty stops paging. A null list, meaning
            // nothing has loaded yet, continues.
            if(this.allcontacts?.size == 0) {
                this.isLoading.value = false
                return
            }
            // Skip a first page that has already been loaded
            val contactsLoaded = this.allcontacts
            val requested = this.urlRequested
            // url is always "" here, so this skips a repeat first-page request once contacts
            // exist.
            if(contactsLoaded != null && requested != null && contactsLoaded.size > 0 && requested.contains(url)) {
                this.isLoading.value = false
                return
            }
        }

        dataService.requestFetchContacts(
            url,
            search,
            false,
            "",
            context
        ) { contactData, errorMessage ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    // The url is recorded even when the request fails.
                    this@ContactViewModel.urlRequested?.add(url)
                    // A null response keeps the previous paging data, so meta and links survive a
                    // failed call.
                    this@ContactViewModel.contactData = contactData ?: this@ContactViewModel.contactData
                    if(errorMessage != null) {
                        // On error the display falls back to the unsorted accumulated list.
                        this@ContactViewModel.contacts.value = this@ContactViewModel.allcontacts
                        this@ContactViewModel.errorMessage.value = errorMessage
                        this@ContactViewModel.isLoading.value = false
                        return@withContext
                    }

                    // A response without data ends loading and leaves both lists unchanged.
                    val contactsData = contactData?.data ?: run {
                        this@ContactViewModel.isLoading.value = false
                        return@withContext
                    }

                    this@ContactViewModel.contactData = contactData
                    if(this@ContactViewModel.allcontacts == null) {
                        this@ContactViewModel.allcontacts = ArrayList(contactsData)
                    }else {
                        this@ContactViewModel.allcontacts?.addAll(contactsData)
                    }
                    try {
                        // sortedBy puts contacts with a null name first. The sorted copy is
                        // separate from allcontacts, but both hold the same Contact objects.
                        var allcontactsSorted = this@ContactViewModel.allcontacts?.sortedBy { contact -> contact.name }?.let { ArrayList(it) }
                        // The blank placeholder exists only in the displayed copy, so it is
                        // inserted again on each successful fetch rather than being stored in
                        // allcontacts.
                        if(addEmptyContact && allcontactsSorted != null) allcontactsSorted.add(
                            0,
                            Contact(null, null,null, null, null, null, null,
                                null, null, null, false, true)
                        )

                        this@ContactViewModel.contacts.value = allcontactsSorted
                    }catch (e:Exception) {
                        this@ContactViewModel.errorMessage.value = e.localizedMessage
                    }

                    this@ContactViewModel.isLoading.value = false
                }
            }
        }
    }

    fun registerContactTo(
        name: String,
        phone_number: String?,
        email: String?,
        location: Location?,
        context: Context,
        completion: (Contact?, String?) -> Unit
    ) {

        // Blank input is sent as null, so "  " becomes null.
        val phoneNumber = phone_number?.trim()?.ifEmpty { null }
        val emailAddress = email?.trim()?.ifEmpty { null }
        // The location id travels as a one-element string list. Without a location, the list is
        // empty.
        val locationIds = if(location == null) arrayListOf() else arrayListOf<String>(location.id.toString())

        val contactData = ContactPost(id = location?.id, name = name, phoneNumber = phoneNumber, email = emailAddress, locations = locationIds)

        isLoading.value = true
        // An error message takes precedence over a returned contact. Each callback ends in exactly
        // one completion call.
        dataService.postContact(contactData, location, context) { contact, errorMessage ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    errorMessage?.let {
                        this@ContactViewModel.errorMessage.value = it
                        completion(null, it)
                        return@withContext
                    }

                    contact?.let {
                        completion(it, null)
                        return@withContext
                    }

                    // This is reached only when both values are null, so completion receives
                    // (null, null).
                    completion(null, errorMessage)
                }
            }
        }
    }

    fun updateContact(contact: Contact, context: Context, completion: (Contact?, String?) -> Unit) {
        val phoneNumber = contact.phoneNumber?.trim()?.ifEmpty { null }
        val emailAddress = contact.email?.trim()?.ifEmpty { null }

        // No locations are sent on update, unlike registerContactTo.
        val postData = ContactPost(
            id = contact.id,
            name = contact.name,
            phoneNumber = phoneNumber,
            email = emailAddress)

        isLoading.value = true
        dataService.putContact(postData, context) { updatedContact, errorMessage ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    errorMessage?.let {
                        this@ContactViewModel.errorMessage.value = it
                        completion(null, it)
                        return@withContext
                    }

                    updatedContact?.let {
                        completion(it, null)
                        return@withContext
                    }

                    completion(null, errorMessage)
                }
            }
        }
    }

    /**
     * This does nothing until a fetch has created allcontacts. Other contacts keep their selection
     * flags, and the display shows the unsorted list without any placeholder.
     */
    fun addContactToListAndSelect(contact: Contact) {
        if(allcontacts == null) return
        contact.isSelected = true
        allcontacts?.add(0, contact)
        contacts.value = allcontacts
    }

    fun resetContactSelected() {
        allcontacts?.forEach { it.isSelected = false }
    }

    /**
     * This toggles against the passed contact's flag after clearing all flags. If the passed
     * object is itself in allcontacts, its flag was just cleared, so it always ends selected. A
     * separate copy with isSelected true deselects its match. A null id never matches.
     */
    fun selectContact(contact: Contact) {
        allcontacts?.forEach { it.isSelected = false }
        allcontacts?.firstOrNull { (id) ->
            id != null && id == contact.id
        }?.let {
            it.isSelected = !contact.isSelected
        }
        contacts.value = this@ContactViewModel.allcontacts
    }

}
