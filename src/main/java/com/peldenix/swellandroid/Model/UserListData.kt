/*
 * Serializable user-list holder; every field defaults to null, so kotlinx decoding accepts input
 * with any key missing.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class UserListData (
    val message: String? = null,
    val data: List<User>? = null,
    val links: Links? = null,
    val meta: Meta? = null
)
