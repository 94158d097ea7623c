/*
 * Implements the contact storage contract by passing every call unchanged to the SQLite helper.
 * Team scoping, search matching and error handling therefore all come from that helper.
 */
package com.peldenix.swellandroid.repository

import android.content.SharedPreferences
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.database.SwellDatabase

class ContactRepositoryImpl(private val sharedPreferences: SharedPreferences,
                            private val swellDatabase: SwellDatabase
) : ContactRepository{
    companion object {
        const val KEY_SORT_OPTION = "sort_option"
    }

    override fun resetContacts() {
        swellDatabase.resetContacts()
    }

    override fun saveContact(contact: Contact, teamId:String) {
        swellDatabase.saveContact(contact, teamId)
    }

    override fun updateContact(contact: Contact, teamId:String) {
        swellDatabase.updateContact(contact, teamId)
    }

    override fun saveLocation(location: Location, contact: Contact, teamId:String) {
        swellDatabase.saveLocation(location, contact, teamId)
    }

    /**
     * Returns the helper's list as is, already sorted by name descending and with locations filled
     * in.
     */
    override fun getContacts(search:String, teamId:String): List<Contact> {
        return swellDatabase.getContacts(search, teamId)
    }
}
