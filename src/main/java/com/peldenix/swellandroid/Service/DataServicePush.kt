/*
 * Sends device registration and removal requests to the API, each as an asynchronous OkHttp call
 * whose outcome goes to a caller-supplied completion. sendToken posts a Device to the settings
 * endpoint and turns the decoded Push into either a result or an error text. logOff sends the
 * Device in a DELETE body and reduces the outcome to a Boolean. Completions run on OkHttp's
 * background thread, not the main thread, so callers that touch the UI must switch threads
 * themselves.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.Device
import com.peldenix.swellandroid.Model.Push
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class DataServicePush {
    /**
     * Each instance owns its own client. Reads time out after 30 seconds (30000 ms), and other
     * timeouts keep OkHttp's defaults.
     */
    private val client: OkHttpClient =  OkHttpClient().newBuilder()
        .readTimeout(
                30000L,
                TimeUnit.MILLISECONDS
        )
        .build()

    /**
     * With ignoreUnknownKeys, response keys that Push does not declare are ignored instead of failing
     * the parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Registers the device identifier in the settings
     */
    fun sendToken(identifier: String, context: Context, completion: (Push?, String?) -> Unit) {
        val url = DataService.urlBaseApi + "settings"
        val device = Device(identifier, "1")

        // Holds the raw response text so recordException can report what failed to parse. It is
        // still empty if the request fails before a body arrives.
        var jsonString = ""
        val postBody = device.toJson().toRequestBody(DataService.JSON)
        val request = DataService.requestWithHeaders(context).post(postBody).url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // If the response has no body, completion is not called at all.
                response.body?.let { body ->
                    body.string().let { stringBody ->
                        try {
                            jsonString = stringBody
                            // A message takes precedence over devices: if both are present, only
                            // the message is reported, as an error. The outer fallback runs only
                            // when the inner chain yields null, meaning both message and devices
                            // are absent, and it reports Empty.
                            json.decodeFromString(Push.serializer(), stringBody)?.let { push ->
                                push.message?.let { message ->
                                    completion(null, message)
                                } ?: push.devices?.let {
                                    completion(push, null)
                                }
                            } ?: run {
                                completion(null, "Empty")
                            }
                        } catch (e: Exception) {
                            DataService.recordException(e, jsonString)
                            // The error text gets a leading space before the exception message.
                            completion(null, " " + e.localizedMessage)
                        }
                    }
                }
            }

            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }
        })
    }

    /**
     * Removes the registered device identifier
     */
    fun logOff(identifier: String, context: Context, completion: (Boolean) -> Unit) {
        val url = DataService.urlBaseApi + "device"
        Log.i("Log", "\uD83D\uDD17 $url")
        val device = Device(identifier)

        val postBody = device.toJson().toRequestBody(DataService.JSON)
        val request = DataService.requestWithHeaders(context).delete(postBody).url(url).build()
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the response. Only 204 counts as success, so a 200 reply still yields
                // false.
                response.use {
                    completion(it.code == 204)
                }
            }
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, "onFailure")
                completion(false)
            }
        })
    }
}
