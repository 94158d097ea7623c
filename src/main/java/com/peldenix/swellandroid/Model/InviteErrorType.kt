package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Why an invite was refused; AlreadySent can be overridden.
 */
@Serializable
enum class InviteErrorType {
    @SerialName("already_sent")
    AlreadySent
}
