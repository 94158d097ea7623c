/*
 * Decodes pagination details, mapping the snake_case JSON keys onto camelCase properties.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so a missing key decodes to null instead of
 * failing.
 */
@Serializable
data class Meta (
    @SerialName("current_page")
    val currentPage: Long? = null,
    val from: Long? = null,
    @SerialName("last_page")
    val lastPage: Long? = null,
    val path: String? = null,
    @SerialName("per_page")
    val perPage: Long? = null,
    val to: Long? = null,
    val total: Long? = null
)
