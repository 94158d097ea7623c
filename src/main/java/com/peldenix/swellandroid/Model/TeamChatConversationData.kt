/*
 * Serializable page of team chat conversations with links and meta; every field defaults to null.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class TeamChatConversationData (
    val data: List<TeamChatConversation>? = null,
    val links: Links? = null,
    val meta: Meta? = null
)
