/*
 * Serializable grouping of an overall value with score and review summaries for this month, last
 * month and this year.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class Trending (
    val overall: Overall,
    val thisMonth: OverallGeneral,
    val lastMonth: OverallGeneral,
    val thisYear: OverallGeneral
)
