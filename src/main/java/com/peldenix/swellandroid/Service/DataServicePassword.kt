/*
 * Changes a password by sending the old, new and confirmation values as JSON in a PUT to the base
 * API's password path, a path that carries no team id. Headers come from
 * DataService.requestWithHeaders, and the call is enqueued, so completion runs on OkHttp's
 * callback thread. A decoded UpdatePassword goes to the caller as the result. Network and parse
 * failures are recorded with DataService.recordException and returned as a message.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.ChangePassword
import com.peldenix.swellandroid.Model.UpdatePassword
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class DataServicePassword {
    private val client = OkHttpClient().newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun requestUpdate(oldPass:String, newPass:String, newConfirmationPass: String, context: Context, completion: (UpdatePassword?, String?)->Unit) {
        //Build the URL
        val url = "${DataService.urlBaseApi}password"
        Log.i("Log","\uD83D\uDD17 $url")
        var jsonString = ""

        //Body Generation of the Request
        val bodyParams = ChangePassword(
            oldPass,
            newPass,
            newConfirmationPass
        )
        // The ChangePassword model is serialized by its own toJson and sent with DataService.JSON
        // as the media type.
        val requestBody = bodyParams.toJson().toRequestBody(DataService.JSON)
        //Build the request
        val request = DataService.requestWithHeaders(context).put(requestBody).url(url).build()

        //Network Request
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                response.body?.string()?.let {
                    try{
                        jsonString = it
                        // The HTTP status isn't checked: any body that decodes as UpdatePassword
                        // is returned as a result with a null error.
                        val resp = json.decodeFromString(UpdatePassword.serializer(), it)
                        completion(resp,null)
                    } catch (ex:Exception) {
                        // jsonString already holds the body here, so the recorded exception
                        // carries the text that failed to decode.
                        DataService.recordException(ex, jsonString)
                        completion (null, " ${ex.localizedMessage}")
                    }
                }
            }
        })
    }
}
