/*
 * Maps a text value to its Source constant; fromValue accepts only "swell" and throws otherwise.
 */
package com.peldenix.swellandroid.Model

enum class Source(val value: String) {
    Swell("swell");

    companion object {
        public fun fromValue(value: String): Source = when (value) {
            "swell" -> Swell
            else    -> throw IllegalArgumentException()
        }
    }
}
