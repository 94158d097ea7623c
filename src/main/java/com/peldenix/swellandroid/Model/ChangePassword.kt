package com.peldenix.swellandroid.Model

import com.beust.klaxon.Json
import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()

/**
 * The password change body; the keys match the Errors fields current and password.
 */
data class ChangePassword (
    @Json(name = "current")
    val oldPass: String,
    @Json(name = "password")
    val newPass: String,
    @Json(name = "password_confirmation")
    val newConfirmationPass: String
) {
    fun toJson() = klaxon.toJsonString(this)
}
