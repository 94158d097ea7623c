package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

/**
 * A location a template can be sent for.
 */
@Serializable
data class ContactLocation (
    val id: Long? = null,
    val name: String? = null
)
