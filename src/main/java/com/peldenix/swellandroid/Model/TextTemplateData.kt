/*
 * Wraps a template list and converts it to and from JSON with Klaxon.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import kotlinx.serialization.Serializable

private val klaxon = Klaxon()

@Serializable
data class TextTemplateData (
    val data: List<TextTemplate>? = null
) {
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        // The result is nullable, as Klaxon's parse returns.
        public fun fromJson(json: String) = klaxon.parse<TextTemplateData>(json)
    }
}
