package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The OAuth token reply; a failed login carries an error description instead of the token.
 */
@Serializable
data class Authentication (
    @SerialName("access_token")
    val accessToken: String? = null,
    @SerialName("error_description")
    val errorDescription: String? = null
)
