/*
 * The invite request body, which Klaxon writes under snake_case keys. Setting override asks the
 * server to resend an invite that was already sent.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Json
import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()

data class InvitePostData (
    @Json(name = "location_id")
    val locationId: String,
    @Json(name = "campaign_id")
    val campaignId: String,
    @Json(name = "contact_id")
    val contactId: String,
    val override: Boolean
) {
    fun toJson() = klaxon.toJsonString(this)
}
