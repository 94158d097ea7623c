/*
 * A reply to a review, read with kotlinx.serialization and written with Klaxon, so each snake_case
 * key is named once for each library by its two annotations.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Json
import com.beust.klaxon.Klaxon
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private val commentKlaxon = Klaxon()

/**
 * A reply to a review; message carries the server's error text.
 */
@Serializable
data class Comment (
    val id: Long? = null,
    @Json(name = "commentable_id") @SerialName("commentable_id")
    val commentableId: Long? = null,
    @Json(name = "user_id") @SerialName("user_id")
    val userId: Long? = null,
    val body: String? = null,
    @Json(name = "commentable_type") @SerialName("commentable_type")
    val commentableType: String? = null,
    val message: String? = null
) {
    // Klaxon goes only by the @Json names, so renaming a key means changing both annotations on
    // that field.
    fun toJson() = commentKlaxon.toJsonString(this)
}
