/*
 * Holds a list of contacts with optional links and meta, and converts it to and from JSON through
 * its own shared Klaxon instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import kotlinx.serialization.Serializable

// Klaxon instance used for ContactData JSON conversion
internal val contactDataKlaxon = Klaxon()

@Serializable
data class ContactData (
    val data: List<Contact>? = null,
    val links: Links? = null,
    val meta: Meta? = null
) {
    public fun toJson() = contactDataKlaxon.toJsonString(this)

    companion object {
        // Returns Klaxon's nullable parse result.
        public fun fromJson(json: String) = contactDataKlaxon.parse<ContactData>(json)
    }
}
