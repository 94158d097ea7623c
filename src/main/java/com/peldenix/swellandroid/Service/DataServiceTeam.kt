/*
 * Fetches the current team from the API, asking it to include unread message data, and hands the
 * decoded Team or an error text to a callback. The request uses DataService's base URL and headers
 * and is sent asynchronously. Transport and parse failures also go to DataService.recordException,
 * along with the last body read.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.Team
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class DataServiceTeam(private var context: Context) {

    /**
     * Reads may stall for up to 30 seconds before OkHttp fails the call into onFailure.
     */
    private val client = OkHttpClient().newBuilder().readTimeout(30000L, TimeUnit.MILLISECONDS).build()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun requestFetchTeam(completion: (team: Team?,error: String?)-> Unit) {
        val url = DataService.urlBaseApi + "teams?with=unread_messages"
        Log.i("Log", "🔗 $url")

        var jsonString = ""
        val request: Request = DataService.requestWithHeaders(context).url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }

            // OkHttp calls this on a background thread, so completion runs there too. A response
            // with no body returns without calling completion.
            override fun onResponse(call: Call, response: Response) {
                response.body?.let { responseBody ->
                    val bodyString = responseBody.string()
                    try {
                        jsonString = bodyString
                        val team = Team.fromJson(bodyString)
                        completion(team, null)
                    } catch (e: Exception) {
                        DataService.recordException(e, jsonString)
                        completion(null, " " + e.localizedMessage)
                    }
                }
            }
        })
    }
}
