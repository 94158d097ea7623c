/*
 * Serializable holder pairing a message string with one required User payload.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class UserData (
    val message: String,
    val data: User
)
