/*
 * Serializable tag record whose id and name both default to null.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class Tag (
    val id: Long? = null,
    val name: String? = null
)
