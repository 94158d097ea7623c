/*
 * Bundles optional location, campaign and contact IDs and converts them to and from JSON with one
 * shared Klaxon instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()

data class SequencePostData (
        val locationID: String? = null,
        val campaignID: String? = null,
        val contactID: String? = null
    ) {
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        public fun fromJson(json: String) = klaxon.parse<SequencePostData>(json)
    }
}
