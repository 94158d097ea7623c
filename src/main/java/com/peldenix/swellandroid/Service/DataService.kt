/*
 * This is shared plumbing for the service classes. It provides addresses and client credentials
 * read from string resources, a request builder that adds the bearer token, error logging, and a
 * generic GET that decodes the JSON reply with a kotlinx serializer. setToken has to run after
 * login before requestWithHeaders can carry a token, because the token is held only in this
 * object's memory. Completions passed to get run on OkHttp's callback thread, not on the main
 * thread.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.peldenix.swellandroid.App
import com.peldenix.swellandroid.Model.Authentication
import com.peldenix.swellandroid.R
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * What every service shares: the server's addresses and client credentials (from the settings
 * resources), the JSON media type, and the access token that login keeps for the other requests.
 */
object DataService {
    /**
     * These are getters, not stored values. Each read goes to App.instance's resources, so
     * App.instance must already be set when one is read.
     */
    val urlBase: String get() = App.instance.getString(R.string.api_url_base)
    val urlBaseApi: String get() = App.instance.getString(R.string.api_url_base_api)
    val clientId: String get() = App.instance.getString(R.string.api_client_id)
    val clientSecret: String get() = App.instance.getString(R.string.api_client_secret)

    /**
     * This is null only if the string fails to parse as a media type; request bodies built with it
     * would then carry no content type.
     */
    val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * The token stays null until setToken runs and is gone when the process ends, because it is
     * never written anywhere else.
     */
    private var accessToken: String? = null

    /**
     * A null authentication, or one without an accessToken, leaves the stored token null.
     */
    fun setToken(authentication: Authentication?, context: Context) {
        accessToken = authentication?.accessToken
    }

    fun requestWithHeaders(context: Context): Request.Builder = Request.Builder()
        .header("Authorization", "Bearer $accessToken")
        .header("Accept", "application/json")

    /**
     * Logs the error text and the raw reply together. Only a non-null throwable is sent to
     * Crashlytics.
     */
    fun recordException(e: Throwable?, json: String?) {
        Log.e("DataService", "${e?.localizedMessage} $json")
        e?.let { FirebaseCrashlytics.getInstance().recordException(it) }
    }

    /**
     * Sets a 30-second read timeout. Connect and write timeouts keep OkHttp's defaults.
     */
    private val client: OkHttpClient = OkHttpClient().newBuilder().readTimeout(30000L, TimeUnit.MILLISECONDS).build()
    /**
     * ignoreUnknownKeys lets each model declare only the fields it uses, and isLenient accepts
     * loosely formatted JSON such as unquoted strings.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * GETs url with the token and hands the parsed reply, or the failure's text, to completion
     * (on an OkHttp thread).
     */
    fun <T> get(url: String, serializer: KSerializer<T>, context: Context, completion: (T?, String?) -> Unit) {
        Log.i("Log", "\uD83D\uDD17 $url")
        // Declared outside the callback so that the catch block can log whatever body was read
        // before decoding failed.
        var jsonString = ""
        client.newCall(requestWithHeaders(context).get().url(url).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // string() consumes the body, so it can be read only once. A missing body
                    // becomes an empty string, which fails to decode and goes to the catch.
                    jsonString = response.body?.string() ?: ""
                    // The HTTP status is not checked here. An error reply is decoded like any
                    // other, and only its shape decides whether decoding succeeds.
                    completion(json.decodeFromString(serializer, jsonString), null)
                } catch (e: Exception) {
                    recordException(e, jsonString)
                    completion(null, e.localizedMessage)
                }
            }
        })
    }
}
