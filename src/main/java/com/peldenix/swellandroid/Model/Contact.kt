/*
 * Models a contact record that is written to and read from JSON with Klaxon, and derives display
 * initials from the contact's name.
 */
package com.peldenix.swellandroid.Model

import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.lang.reflect.InvocationTargetException
import kotlinx.serialization.SerialName

private val klaxon = Klaxon()

private val contactKlaxon = Klaxon()

@kotlinx.serialization.Serializable
data class Contact(val id: Long? = null, var name: String? = null, @SerialName("phone_number") var phoneNumber: String? = null, var email: String? = null, val source: String? = null, val tags:List<Tag>? = null, var locations: List<Location>? = null, var unsubscribed: Boolean? = null, val message: String? = null, val errors: Errors? = null, var isSelected: Boolean = false, var isEmpty:Boolean = false) {
    fun toJson() = klaxon.toJsonString(this)
    val inicials: String get() {
        var result = "N/A"
        try {
            // Trimming first means leading or trailing spaces do not yield empty words, and the
            // regex treats any run of spaces as one separator.
            val splittedName = (this.name ?: return result).trim().split(Regex(" +"))
            if (splittedName.count() > 1)
                // Takes only the first two words, so "Ann Lee" gives "A L", as does "Ann  Lee".
                result = splittedName.first().substring(0,1) + " " + splittedName[1].substring(0,1)
            else if (splittedName.isNotEmpty() && splittedName.first().isNotEmpty())
                // A single word such as "Ann" gives "A"; a blank name leaves "N/A".
                result = splittedName.first().substring(0,1)
        }
        catch (e: Exception){
            // Any exception is only logged, so the getter returns "N/A" rather than throwing.
            Log.e("Error", e.localizedMessage.toString())
        }
        return result
    }
    companion object{
        /**
         * The parsed value is cast to JsonObject, so JSON whose top level is not an object, such
         * as an array, fails with a cast exception.
         */
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        fun fromJson(json: String) = klaxon.parseFromJsonObject<Contact>(klaxon.parser(Contact::class).parse(json.reader()) as JsonObject)
    }
}
