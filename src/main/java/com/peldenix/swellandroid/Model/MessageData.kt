/*
 * Serializable holder for a list of messages plus optional links and meta.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class MessageData (
    val data: List<Message>? = null,
    val links: Links? = null,
    val meta: Meta? = null
)
