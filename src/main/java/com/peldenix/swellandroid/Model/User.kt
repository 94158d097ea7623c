/*
 * Describes a user for kotlinx.serialization, where id has no default, so decoding fails if its
 * key is absent, and the JSON key photo_url maps to photoURL.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Long?,
    val name: String? = null,
    val email: String? = null,
    var isSelected: Boolean = false,
    @SerialName("photo_url")
    val photoURL: String? = null,
    val phone: String? = null
)
