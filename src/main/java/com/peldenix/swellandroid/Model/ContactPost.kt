/*
 * A contact record with all-nullable data fields that converts to and from JSON through one shared
 * Klaxon instance and derives display initials from its name.
 */
package com.peldenix.swellandroid.Model

import android.util.Log
import com.beust.klaxon.Klaxon
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shared by toJson and fromJson, so both go through the same Klaxon instance.
 */
private val klaxon = Klaxon()

@Serializable
data class ContactPost (
    val id: Long? = null,
    val name: String? = null,
    @SerialName("phone_number") val phoneNumber: String? = null,
    val email: String? = null,
    val source: String? = null,
    val tags: List<Tag>? = null,
    var locations: List<String>? = null,
    val message: String? = null,
    val errors: Errors? = null,
    var isSelected: Boolean = false,
    var isEmpty: Boolean = false) {
    fun toJson() = klaxon.toJsonString(this)

    fun getInicials(): String {
        // Kept when name is null or blank, e.g. "   " trims to "", splits to [""], fails both
        // branches and returns "N/A".
        var res = "N/A"

        try {
            this.name?.let {
                // Runs of spaces split as one, so "Ann  Lee" gives "A L".
                val words = it.trim().split(Regex(" +"))
                // After trim, two or more words are each non-empty, so substring(0, 1) is in range
                // here.
                if (words.size > 1) {
                    val firstLetter = words[0].substring(0, 1)
                    val secondLetter = words[1].substring(0, 1)
                    res = "$firstLetter $secondLetter"
                } else if (words.size > 0 && words.first().length > 0) {
                    res = words.first().substring(0, 1)
                }
            }
        } catch (e: Exception) {
            // Failures are only logged; res is returned unchanged.
            Log.e("Error", e.localizedMessage.toString())
        }

        return res
    }

    companion object {
        fun fromJson(json: String) = klaxon.parse<ContactPost>(json)
    }



}
