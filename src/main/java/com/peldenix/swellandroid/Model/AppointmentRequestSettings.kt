/*
 * Describes appointment request settings decoded with kotlinx.serialization from snake_case keys:
 * flags for optional inputs, plus two type strings.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is absent.
 */
@Serializable
data class AppointmentRequestSettings(
    val id: Long,
    @SerialName("use_user_type") val useUserType: Boolean,
    @SerialName("user_second_type") val userSecondType: String,
    @SerialName("user_first_type") val userFirstType: String,
    @SerialName("use_preferred_days") val usePreferredDays: Boolean,
    @SerialName("use_preferred_times") val usePreferredTimes: Boolean,
    @SerialName("use_additional_notes") val useAdditionalNotes: Boolean
)
