/*
 * Looks up a drawable resource id by name, returning null when no such drawable exists.
 */
package com.peldenix.swellandroid.Util

import android.content.Context

object ImageUtil {
    fun getImage(nameImage: String, context: Context): Int? {
        val id = context.resources.getIdentifier(
            nameImage, "drawable",
            context.packageName
        )
        return if (id > 0) id else null
    }
}
