/*
 * Holds review counts and an average for one time interval, decoded by kotlinx.serialization.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key, including month_number, is missing.
 */
@Serializable
data class TrendingOverTime(
    val interval: String,
    val reviews: Long,
    val average: Double,
    @SerialName("month_number") val monthNumber: Long,
    val promoter: Long,
    val detractor: Long,
    val neutral: Long
)
