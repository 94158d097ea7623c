package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

/**
 * Paging links; the lists follow next until it is null.
 */
@Serializable
data class Links (
    val first: String? = null,
    val last: String? = null,
    val prev: String? = null,
    val next: String? = null
)
