/*
 * Fetches the team's available origins with one asynchronous GET and reports them through a
 * completion callback. The body is parsed by Origins.fromJson. An empty result is signalled by the
 * error string "Empty", passed alongside the empty list instead of a null error. Network and parse
 * failures are recorded through DataService.recordException and returned as messages.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.Origins
import com.peldenix.swellandroid.ViewModel.CurrentUser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class DataServiceOrigin {
    private val client = OkHttpClient().newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun requestFetchOrigin(context: Context, completion: (Origins?, String?)->Unit) {
        //Build the URL
        var url = "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/available-origins/"
        Log.i("Log","\uD83D\uDD17 $url")
        // The body text is stored before parsing so that a parse failure is recorded with the text
        // that caused it.
        var jsonString: String = ""

        //Build the request
        val request = DataService.requestWithHeaders(context).get().url(url).build()
        //Network Request
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }
            //Cannot access to the UI Thread, only by Main Thread
            override fun onResponse(call: Call, response: Response) {
                response.body?.string()?.let {
                    try{
                        jsonString = it
                        val origins = Origins.fromJson(it)
                        // An empty list is still delivered, paired with "Empty", so callers can
                        // receive both data and an error string at once.
                        completion(origins,if (origins.size ==0) "Empty" else null)
                    } catch (ex:Exception) {
                        DataService.recordException(ex, jsonString)
                        completion (null, " ${ex.localizedMessage}")
                    }
                }
            }
        })
    }
}
