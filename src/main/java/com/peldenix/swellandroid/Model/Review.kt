/*
 * Holds one review decoded by kotlinx.serialization, mapping snake_case JSON keys to camelCase
 * fields that all have defaults, and decides from origin and location whether the chat is hidden.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Review (
    val id : Long? = null,
    val rating                   : Long? = null,
    val body: String? = null,
    val origin                   : String? = null,
    @SerialName("reviewer_name")
    val reviewerName             : String? = null,
    @SerialName("review_date")
    val reviewDate               : String? = null,
    @SerialName("show_ratings")
    val showRatings              : Boolean? = false,
    @SerialName("url_icon")
    val urlIcon                  : String? = null,
    val invite   : Invite? = null,
    val location : Location? = null,
    val comments : ArrayList<Comment?>? = null
){

    /**
     * Returns false only when origin is google, in any letter case, and location hasGMB is true or
     * missing; e.g. origin "Google" with hasGMB null gives false.
     */
    fun toHiddenChat() : Boolean {
            //verificar que no sea google
            var value = true
            this.origin?.let {
                value = it.toLowerCase() != "google"
            }
            //verificar hasGMB: si es google y hasGMB es true, entonces false

            location?.hasGMB?.let {
                // Same as value || !it, so a google review with hasGMB false turns back to true.
                value = !(!value && it)
            }

            return value
        }
}
