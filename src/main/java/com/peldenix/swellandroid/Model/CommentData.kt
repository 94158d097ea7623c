/*
 * Holds one comment response with an optional message, links and meta, and converts it to and from
 * JSON through one shared Klaxon instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import kotlinx.serialization.Serializable

// Klaxon instance used for CommentData JSON conversion
internal val commentDataKlaxon = Klaxon()

@Serializable
data class CommentData (
    val data: Comment? = null,
    val message: String? = null,
    val links: Links? = null,
    val meta: Meta? = null
) {
    public fun toJson() = commentDataKlaxon.toJsonString(this)

    companion object {
        // The result is nullable, as Klaxon's parse returns it.
        public fun fromJson(json: String) = commentDataKlaxon.parse<CommentData>(json)
    }
}
