// Stand-in for SecurePreferences of adorsys' secure storage library (not served by any registry
// here): the same calls, with the values kept unencrypted in a private SharedPreferences file.
package de.adorsys.android.securestoragelibrary

import android.content.Context
import android.content.SharedPreferences

object SecurePreferences {
    private const val FILE_NAME = "securestoragelibrary_standin"

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun setValue(context: Context, key: String, value: String) {
        preferences(context).edit().putString(key, value).commit()
    }

    fun getStringValue(context: Context, key: String, defValue: String?): String? =
        preferences(context).getString(key, defValue)

    fun removeValue(context: Context, key: String) {
        preferences(context).edit().remove(key).commit()
    }
}
