/*
 * Request body pairing a list of user ids with a type string.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import kotlinx.serialization.Serializable

private val klaxon = Klaxon()

@Serializable
data class TeamChatConversationDirectParam (
    val users: List<Long>,
    val type: String
) {
    // Serializes through the file-level Klaxon instance, not kotlinx.serialization.
    fun toJson() = klaxon.toJsonString(this)
}
