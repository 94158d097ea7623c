/*
 * Declares the contact storage operations the app calls: clearing, saving, updating and searching.
 * Each operation is scoped by a team id passed as a string.
 */
package com.peldenix.swellandroid.repository

import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.Location

interface ContactRepository {
    fun resetContacts()
    fun saveContact(contact: Contact, teamId:String)
    fun updateContact(contact: Contact, teamId:String)
    fun saveLocation(location: Location, contact: Contact, teamId:String)
    fun getContacts(search:String, teamId:String):List<Contact>
}
