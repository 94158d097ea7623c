/*
 * Holds one team chat conversation in which every field may be null, marked for
 * kotlinx.serialization and written out as JSON through a file-level Klaxon instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private val klaxon = Klaxon()

@Serializable
data class TeamChatConversation (
    @SerialName("team_conversation_id")
    val teamConversationID: Long?,

    @SerialName("created_at")
    val createdAt: String?,

    val users: List<User>?,

    val read: Boolean?,

    val text: String?
) {
    public fun toJson() = klaxon.toJsonString(this)
}
