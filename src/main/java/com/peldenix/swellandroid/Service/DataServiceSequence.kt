/*
 * Creates a sequence for the current team by posting SequencePostData as JSON and decoding the
 * reply as an Invite. The result is delivered to the completion on OkHttp's background thread.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.Invite
import com.peldenix.swellandroid.Model.SequencePostData
import com.peldenix.swellandroid.ViewModel.CurrentUser
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class DataServiceSequence {
    private val client: OkHttpClient =  OkHttpClient().newBuilder()
        .readTimeout(
                30000L,
                TimeUnit.MILLISECONDS
        )
        .build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Creation of sequence
     */
    fun postSequence(sequence: SequencePostData, context: Context, completion: (Invite?, String?) -> Unit) {
        val url = DataService.urlBaseApi + "${CurrentUser.team.value?.id}/sequences"
        Log.i("Log", "\uD83D\uDD17 $url")
        // Filled with the raw body before decoding so recordException can include it. It is still
        // empty when onFailure runs.
        var jsonString = ""
        val postBody = sequence.toJson().toRequestBody(DataService.JSON)
        val request = DataService.requestWithHeaders(context).post(postBody).url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                // With no response body, completion is not called.
                response.body?.let { body ->
                    body.string().let { stringBody ->
                        try {
                            jsonString = stringBody
                            // The status code is not checked: any reply whose body decodes as an
                            // Invite is passed on as a result. A decode failure reports the
                            // exception message with a leading space.
                            completion(json.decodeFromString(Invite.serializer(), stringBody), null)
                        } catch (e: Exception) {
                            DataService.recordException(e, jsonString)
                            completion(null, " " + e.localizedMessage)
                        }
                    }
                }
            }
        })
    }
}
