/*
 * Converts a status parameter to and from JSON through one shared Klaxon instance; fromJson's
 * result is nullable.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()

data class MessageStatusParam(
    val status: String? = null
) {
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        public fun fromJson(json: String) = klaxon.parse<MessageStatusParam>(json)
    }
}
