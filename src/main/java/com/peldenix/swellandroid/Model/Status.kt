/*
 * Converts exact, case-sensitive strings to Status constants; fromValue throws
 * IllegalArgumentException for anything besides "Open" or "Close".
 */
package com.peldenix.swellandroid.Model

enum class Status(val value: String) {
    Open("Open"),
    Close("Close");

    companion object {
        public fun fromValue(value: String): Status = when (value) {
            "Open"  -> Open
            "Close" -> Close
            else    -> throw IllegalArgumentException()
        }
    }
}
