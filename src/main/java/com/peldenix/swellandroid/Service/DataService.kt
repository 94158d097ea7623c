package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.peldenix.swellandroid.App
import com.peldenix.swellandroid.Model.Authentication
import com.peldenix.swellandroid.R
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request

/**
 * What every service shares: the server's addresses and client credentials (from the settings
 * resources), the JSON media type, and the access token that login keeps for the other requests.
 */
object DataService {
    val urlBase: String get() = App.instance.getString(R.string.api_url_base)
    val urlBaseApi: String get() = App.instance.getString(R.string.api_url_base_api)
    val clientId: String get() = App.instance.getString(R.string.api_client_id)
    val clientSecret: String get() = App.instance.getString(R.string.api_client_secret)

    val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

    private var accessToken: String? = null

    fun setToken(authentication: Authentication?, context: Context) {
        accessToken = authentication?.accessToken
    }

    fun requestWithHeaders(context: Context): Request.Builder = Request.Builder()
        .header("Authorization", "Bearer $accessToken")
        .header("Accept", "application/json")

    fun recordException(e: Throwable?, json: String?) {
        Log.e("DataService", "${e?.localizedMessage} $json")
        e?.let { FirebaseCrashlytics.getInstance().recordException(it) }
    }
}
