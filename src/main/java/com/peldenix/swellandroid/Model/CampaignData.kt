package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import kotlinx.serialization.Serializable

/**
 * One Klaxon instance, reused by CampaignData's toJson and fromJson.
 */
private val klaxon = Klaxon()

/** A list of campaigns with its paging links and meta data. */
@Serializable
data class CampaignData (
    val data: ArrayList<Campaign>? = null,
    val links: Links? = null,
    val meta: Meta? = null
) {
    /**
     * Uses the shared Klaxon instance rather than kotlinx.serialization, despite the annotation.
     */
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        public fun fromJson(json: String) = klaxon.parse<CampaignData>(json)
    }
}
