/*
 * A team location decoded with kotlinx.serialization; isSelected is the one mutable field and
 * decodes to false when its key is absent.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class Location (
    val id: Long? = null,
    val name: String? = null,
    val address: String? = null,
    val latitude: String? = null,
    val longitude: String? = null,
    val hasGMB: Boolean? = null,
    var isSelected: Boolean = false
)
