/*
 * Serializable envelope for a list of team chat messages, with optional message, errors, links and
 * meta, all defaulting to null.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class TeamChatMessageData (
    val data: List<TeamChatMessage>? = null,
    val message: String? = null,
    val errors: Errors? = null,
    val links: Links? = null,
    val meta: Meta? = null
)
