/*
 * Holds a list of user ids, turned into JSON by a file-level Klaxon.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()

data class MessageAssignUserParam(
    val assignedUsers: List<Long>? = null
) {
    fun toJson() = klaxon.toJsonString(this)
}
