/*
 * Wraps one optional message and converts it to and from JSON with Klaxon.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.StringReader
import kotlinx.serialization.Serializable

private val klaxon = Klaxon()

@Serializable
data class MessageSocket (
    val message: Message? = null
) {
    // Uses Klaxon, not the kotlinx serializer that the annotation enables.
    fun toJson() = klaxon.toJsonString(this)

    companion object {
        // The cast throws if the top-level JSON value is not an object.
        fun fromJson(json: String) = klaxon.fromJsonObject(klaxon.parser(MessageSocket::class).parse(StringReader(json)) as JsonObject,
            MessageSocket::class.java, MessageSocket::class) as MessageSocket
    }
}
