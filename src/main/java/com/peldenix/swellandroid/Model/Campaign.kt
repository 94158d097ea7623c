/*
 * Describes one campaign; every field has a default, so missing JSON keys leave null and
 * isSelected false.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class Campaign(
     val id: Long? = null,
     val name: String? = null,
     val type: String? = null,
     val image:String?=null,
    var isSelected:Boolean = false
)
