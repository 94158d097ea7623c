/*
 * Holds optional success and message strings, both defaulting to null.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class MessageAssignUser(
    val success: String? = null,
    val message: String? = null
)
