/*
 * Decodes two unread message totals; neither has a default, so decoding fails if either JSON key
 * is missing.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class MessagesUnreadCount (
    @SerialName("my_messages_count")
    val myMessagesCount: Long,
    @SerialName("all_messages_count")
    val allMessagesCount: Long
)
