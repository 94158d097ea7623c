/*
 * Holds one invite record whose fields are all nullable and default to null, so any subset can be
 * built or parsed. SerialName maps keys for kotlinx.serialization, while toJson and fromJson go
 * through a shared Klaxon instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One Klaxon instance serves both toJson and fromJson.
 */
private val klaxon = Klaxon()

@Serializable
data class Invite (
    val id: Long? = null,
    val token: String? = null,
    val origin: String? = null,

    @SerialName("send_at")
    val sendAt: String? = null,

    @SerialName("sent_at")
    val sentAt: String? = null,

    @SerialName("contact_id")
    val contactID: String? = null,

    @SerialName("location_id")
    val locationID: String? = null,

    @SerialName("user_id")
    val userID: Long? = null,

    val status: String? = null,

    @SerialName("campaign_id")
    val campaignID: String? = null,

    @SerialName("accepted_at")
    val acceptedAt: String? = null,

    @SerialName("rejected_at")
    val rejectedAt: String? = null,

    val image: String? = null,

    val error: InviteErrorType? = null
) {
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        // Klaxon's parse returns a nullable Invite, so callers must handle null.
        public fun fromJson(json: String) = klaxon.parse<Invite>(json)
    }
}
