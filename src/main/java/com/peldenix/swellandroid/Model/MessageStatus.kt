/*
 * Serializable reply that carries an optional message and a nested errors object; errors has no
 * default, so it must always be given, even as null.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class MessageStatus(
    val message: String? = null,
    val errors: MessageStatusParamErrors?
)
