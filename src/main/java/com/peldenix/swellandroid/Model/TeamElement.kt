/*
 * Holds one team entry: id, team, role and unread message count, all nullable and defaulting to
 * null.
 */
package com.peldenix.swellandroid.Model

data class TeamElement (
    val id: Long? = null,
    val team: String? = null,
    val role: String? = null,
    val unreadMessages: Int? = null
)
