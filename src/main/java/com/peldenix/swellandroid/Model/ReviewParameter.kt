/*
 * Holds the optional filters for a review query. Kotlinx serialization uses the snake_case names
 * given, and java.io.Serializable lets it pass through Java serialization.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReviewParameter(
        @SerialName("location_id")
        val locationId: String?,
        @SerialName("campaign_id")
        val campaignId: String?,
        @SerialName("from_date")
        val fromDate: String?,
        @SerialName("to_date")
        val toDate: String?,
        val origin: String?
): java.io.Serializable
