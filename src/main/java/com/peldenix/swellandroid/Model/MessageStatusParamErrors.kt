/*
 * Holds the error texts reported for the status field, as a nullable list.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class MessageStatusParamErrors (
    val status : List<String>?
)
