package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

/**
 * Represents an overall summary of reviews, including the average score, total reviews,
 * the change from last month, and a flag indicating whether it has increased.
 * @property avgScore Average score across all reviews.
 * @property totalReviews Total number of reviews.
 * @property fromLastMonth Change compared to last month.
 * @property hasIncreased Indicates whether it has increased; defaults to false.
 */
@Serializable
data class Overall(
    val avgScore: Double,
    val totalReviews: Long,
    val fromLastMonth: Double,
    val hasIncreased: Boolean = false
)
