/*
 * Serializable average score and review count, with a mutable title that defaults to empty.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class OverallGeneral (
    var title: String = "",
    val avgScore: Double,
    val totalReviews: Long
)
