/*
 * Keeps the contact, location and campaign a screen picks, plus the status of sending one invite,
 * as observable LiveData. sendInvite validates the three picks, sends their ids and the override
 * flag through DataServiceInvite, and holds isLoading true until the service replies. The reply
 * goes to inviteSent, errorMessage or overrideMessage.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.Campaign
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.InvitePostData
import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.Service.DataServiceInvite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InviteViewModel() {

    val contact: MutableLiveData<Contact> by lazy {
        MutableLiveData<Contact>()
    }

    val location: MutableLiveData<Location> by lazy {
        MutableLiveData<Location>()
    }
    val campaign: MutableLiveData<Campaign> by lazy {
        MutableLiveData<Campaign>()
    }

    val isLoading: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val inviteSent: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val overrideMessage: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    val errorMessage: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    private var serviceInvite: DataServiceInvite = DataServiceInvite()

    /**
     * Both flags start false, so observers get a definite value before any send.
     */
    init {
        isLoading.value = false
        inviteSent.value = false
    }

    fun sendInvite(context: Context, override : Boolean) {
        // Each failing check overwrites errorMessage, so only the last missing pick's text
        // remains: with location and contact both null, observers see "Choose the contact".
        if (this.location.value == null) {
            this.errorMessage.value = "Choose the location"
        }

        if (this.campaign.value == null) {
            this.errorMessage.value = "Choose the campaign"
        }

        if (this.contact.value == null) {
            this.errorMessage.value = "Choose the contact"
        }

        // A missing choice stops the send before a request is built or loading is set.
        if (this.location.value == null || this.campaign.value == null || this.contact.value == null) {
            return
        }

        val postData: InvitePostData = InvitePostData(this.location.value?.id.toString(), this.campaign.value?.id.toString(), this.contact.value?.id.toString(), override )

        this.isLoading.value = true

        // Switches to Dispatchers.Main because LiveData.value may only be set on the main thread.
        serviceInvite.sendInvite(postData, context) { invite, overrideStatus, errorMessage ->
            GlobalScope.launch(block = {
                withContext(Dispatchers.Main) {
                    // A non-null error goes to overrideMessage when overrideStatus is true,
                    // otherwise to errorMessage. A null error marks the invite sent.
                    if (errorMessage != null) {
                        if (overrideStatus) {
                            this@InviteViewModel.overrideMessage.value = errorMessage
                        }
                        else {
                            this@InviteViewModel.errorMessage.value = errorMessage
                        }
                    } else {
                        this@InviteViewModel.inviteSent.value = true
                    }

                    // Runs after every branch, so loading ends on both success and error.
                    this@InviteViewModel.isLoading.value = false
                }
            })
        }
    }
}
