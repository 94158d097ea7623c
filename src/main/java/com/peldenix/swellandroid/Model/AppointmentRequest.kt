/*
 * Holds one appointment request for kotlinx.serialization JSON encoding and decoding, where every
 * field accepts null.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps each annotated property to its snake_case JSON key, while id and read use their
 * Kotlin names.
 */
@Serializable
data class AppointmentRequest(
    val id: Long?,
    @SerialName("web_chat_group_id") val webChatGroupID: Long?,
    @SerialName("preferred_days") val preferredDays: List<String>?,
    @SerialName("preferred_times") val preferredTimes: List<String>?,
    @SerialName("additional_notes") val additionalNotes: String?,
    val read: Boolean?,
    @SerialName("user_type_selected") val userTypeSelected: Boolean?,
    @SerialName("created_at") val createdAt: String?
)
