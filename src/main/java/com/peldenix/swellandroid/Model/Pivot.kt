/*
 * Immutable record of a user's read and archived flags for one team conversation.
 */
package com.peldenix.swellandroid.Model

data class Pivot (
    val teamConversationID: Long,
    val userID: Long,
    val read: Boolean,
    val archived: Boolean
)
