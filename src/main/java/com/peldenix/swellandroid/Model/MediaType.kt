/*
 * Maps lowercase wire strings to media kinds, each constant carrying its string in value.
 */
package com.peldenix.swellandroid.Model

enum class MediaType(val value: String) {
    Image("image"),
    Text("text"),
    Video("video"),
    Pdf("pdf"),
    Phone("phone");

    companion object {
        /**
         * Any unlisted string, including one in different case, throws IllegalArgumentException.
         */
        public fun fromValue(value: String): MediaType = when (value) {
            "pdf"   -> Pdf
            "text"  -> Text
            "phone" -> Phone
            "image" -> Image
            "video" -> Video
            else    -> throw IllegalArgumentException()
        }
    }
}
