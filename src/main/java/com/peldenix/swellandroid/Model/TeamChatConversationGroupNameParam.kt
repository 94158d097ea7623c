/*
 * Carries chat user IDs, a type and an optional name, and turns them into JSON through Klaxon.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()

@kotlinx.serialization.Serializable
data class TeamChatConversationGroupNameParam (
    val users: List<Long>,
    val type: String,
    val name: String?
) {
    // Encodes with the file's shared Klaxon instance, not with kotlinx.serialization.
    fun toJson() = klaxon.toJsonString(this)
}
