/*
 * Describes a text template with its contact locations and mutable selection state; every property
 * has a default.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class TextTemplate(
    val id: Long? = null,
    val name: String? = null,
    val text: String? = null,
    val locations: List<ContactLocation>? = null,
    var selectedLocation: ContactLocation? = null,
    var isSelected: kotlin.Boolean = false
)
