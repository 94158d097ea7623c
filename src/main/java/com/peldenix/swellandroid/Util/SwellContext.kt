/*
 * Holds one app-wide Context; reading appContext before setContext runs throws
 * UninitializedPropertyAccessException.
 */
package com.peldenix.swellandroid.Util

import android.content.Context

abstract class SwellContext {
    companion object {
        lateinit var appContext: Context

        fun setContext(context: Context) {
            appContext = context
        }
    }
}
