/*
 * Maps three wire strings to enum constants and back.
 */
package com.peldenix.swellandroid.Model

enum class Origin(val value: String) {
    Appointment("appointment"),
    Webchat("webchat"),
    Api("api");

    companion object {
        /**
         * The match is exact and case-sensitive, so "Api" or an empty string throws
         * IllegalArgumentException with no message.
         */
        fun fromValue(value: String): Origin = when (value) {
            "appointment" -> Appointment
            "webchat"     -> Webchat
            "api"         -> Api
            else          -> throw IllegalArgumentException()
        }
    }
}
