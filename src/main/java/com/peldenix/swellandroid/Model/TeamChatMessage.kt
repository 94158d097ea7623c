/*
 * Holds one team chat message decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto properties; only the conversation id and message text are required, and every other field
 * defaults to null.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Model for Team Chat Message

@Serializable
data class TeamChatMessage(
    val users: List<User>? = null,
    @SerialName("team_conversation_id") val teamConversationID: Long,
    val type: String? = null,
    val teamMessage: String,
    val read: Boolean? = null,
    val name: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("last_message_sent_by") val lastMessageSentBy: User? = null,
    val user: User? = null
) {
    /**
     * True only when type is exactly "group_messages"; a null or any other type reads as not a
     * group message.
     */
    val isGroupMessage: Boolean
        get() = type == "group_messages"
}
