/*
 * Holds a password-update response and converts it to and from JSON through a single file-private
 * Klaxon instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import kotlinx.serialization.Serializable

@Serializable
data class UpdatePassword (
    val status: Boolean = false,
    val message: String? = null,
    val errors: Errors? = null
) {
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        // Klaxon's parse returns a nullable result, so callers must handle a null UpdatePassword.
        public fun fromJson(json: String) = klaxon.parse<UpdatePassword>(json)
    }
}

private val klaxon = Klaxon()
