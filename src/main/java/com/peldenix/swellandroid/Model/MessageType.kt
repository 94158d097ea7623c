/*
 * Maps the strings "from" and "to" to enum constants, and back through value.
 */
package com.peldenix.swellandroid.Model

enum class MessageType(val value: String) {
    From("from"),
    To("to");

    companion object {
        /**
         * The match is exact and case-sensitive, so "From" or any other string throws
         * IllegalArgumentException with no message.
         */
        public fun fromValue(value: String): MessageType = when (value) {
            "from" -> From
            "to"   -> To
            else   -> throw IllegalArgumentException()
        }
    }
}
