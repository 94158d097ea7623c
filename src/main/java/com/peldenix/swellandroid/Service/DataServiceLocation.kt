package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.LocationData
import com.peldenix.swellandroid.ViewModel.CurrentUser
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class DataServiceLocation {
    private val client: OkHttpClient = OkHttpClient().newBuilder().readTimeout(30000L, TimeUnit.MILLISECONDS).build()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * An empty url asks for the first page of the team's locations; otherwise url is a next link.
     */
    fun requestFetchLocation(url: String, context: Context, completion: (LocationData?, String?) -> Unit) {
        val urlRequest = if (url.isEmpty()) "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/locations" else url
        Log.i("Log", "\uD83D\uDD17 $urlRequest")
        var jsonString = ""
        val request = DataService.requestWithHeaders(context).get().url(urlRequest).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    jsonString = response.body?.string() ?: ""
                    completion(json.decodeFromString(LocationData.serializer(), jsonString), null)
                } catch (e: Exception) {
                    DataService.recordException(e, jsonString)
                    completion(null, e.localizedMessage)
                }
            }
        })
    }
}
