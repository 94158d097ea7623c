/*
 * Collects validation messages keyed by field, such as password, email, phone number, file and
 * Facebook page; each field is a nullable list of strings, so an absent field stays null rather
 * than empty.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.StringReader

private val klaxon = Klaxon()

@Serializable
data class Errors (
    val identifier: List<String>? = null,
    val current: List<String>? = null,
    val password: List<String>? = null,
    val email: List<String>? = null,
    val contact: List<String>? = null,
    @SerialName("phone_number")
    val phoneNumber: List<String>? = null,
    val text: List<String>? = null,
    @SerialName("to_phone")
    val toPhone: List<String>? = null,
    val file: List<String>? = null,
    @SerialName("facebook_page")
    val facebookPage: List<String>? = null,
    val name: List<String>? = null
) {
    // Serializes with the Klaxon instance private to this file, separate from those in the other
    // model files.
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        public fun fromJson(json: String) = klaxon.parseFromJsonObject<Authentication>(klaxon.parser(Authentication::class).parse(StringReader(json)) as JsonObject)
    }
}
