/*
 * Wraps an optional review reply text that is written to JSON through the file's single Klaxon
 * instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import kotlinx.serialization.Serializable

private val klaxon = Klaxon()

@Serializable
data class ReviewReply (
    val reply: String? = null
) {
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        public fun fromJson(json: String) = klaxon.parse<Comment>(json)
    }
}
