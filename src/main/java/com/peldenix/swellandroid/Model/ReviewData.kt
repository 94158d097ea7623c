/*
 * Wraps a page of reviews with its links and meta, and converts it to and from JSON through one
 * shared file-level Klaxon instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.StringReader
import kotlinx.serialization.Serializable

private val klaxon = Klaxon()

@Serializable
data class ReviewData (
    val data: List<Review>?,
    val links: Links?,
    val meta: Meta?
) {
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        // Klaxon's parse returns a nullable result, so callers must handle null.
        public fun fromJson(json: String) = klaxon.parse<ReviewData>(json)
    }
}
