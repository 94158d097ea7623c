package com.peldenix.swellandroid.Model

import com.beust.klaxon.Json
import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()

/**
 * The OAuth password-grant body, written by Klaxon with the key names the token endpoint expects.
 */
data class AuthenticationPostData (
    @Json(name = "grant_type")
    val grantType: String,
    val client_id: String,
    val client_secret: String,
    val username: String,
    val password: String
) {
    fun toJson() = klaxon.toJsonString(this)
}
