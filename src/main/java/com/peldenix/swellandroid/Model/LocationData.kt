/*
 * Holds location data, links and meta, converting to and from JSON through one file-level Klaxon
 * instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import kotlinx.serialization.Serializable
import java.io.StringReader

private val klaxon = Klaxon()

@Serializable
data class LocationData(
    val data: List<Location>? = null,
    val links: Links? = null,
    val meta: Meta? = null
) {
    fun toJson() = klaxon.toJsonString(this)

    companion object {
        // A top-level JSON array or other non-object fails the cast.
        fun fromJson(json: String) = klaxon.parseFromJsonObject<LocationData>(
            klaxon.parser(LocationData::class).parse(StringReader(json)) as JsonObject
        )
    }
}
