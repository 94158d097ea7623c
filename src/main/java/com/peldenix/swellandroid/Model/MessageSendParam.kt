/*
 * Holds the fields of an outgoing message and converts them to and from JSON through one Klaxon
 * instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.StringReader

/**
 * File-private, and both conversion methods reuse it.
 */
private val klaxon = Klaxon()

data class MessageSendParam (
    val toPhone: String? = null,
    val text: String? = null,
    val contactID: Long? = null,
    val facebookPage: Long? = null,
    val file: ByteArray? = null
) {
    fun toJson() = klaxon.toJsonString(this)

    companion object {
        // The cast throws if the top-level JSON value is not an object.
        fun fromJson(json: String) = klaxon.fromJsonObject(klaxon.parser(MessageSendParam::class).parse(StringReader(json)) as JsonObject,
            MessageSendParam::class.java,
            MessageSendParam::class) as MessageSendParam
    }
}
