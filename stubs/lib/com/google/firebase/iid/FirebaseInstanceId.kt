// Stand-in for FirebaseInstanceId (firebase-iid needs an initialised FirebaseApp, which does not
// exist under Robolectric). The token is a random UUID made once per install and kept in a private
// SharedPreferences file. The context comes from SwellContext.appContext, which MainActivity sets;
// before that the token is null.
package com.google.firebase.iid

import android.content.Context
import com.peldenix.swellandroid.Util.SwellContext
import java.util.UUID

class FirebaseInstanceId private constructor() {

    val token: String?
        get() {
            val context = try {
                SwellContext.appContext.applicationContext
            } catch (e: UninitializedPropertyAccessException) {
                return null
            }
            val preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            synchronized(this) {
                preferences.getString(KEY_TOKEN, null)?.let { return it }
                val token = UUID.randomUUID().toString()
                preferences.edit().putString(KEY_TOKEN, token).commit()
                return token
            }
        }

    companion object {
        private const val FILE_NAME = "firebase_iid_standin"
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseInstanceId()

        fun getInstance(): FirebaseInstanceId = instance
    }
}
