package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.CampaignData
import com.peldenix.swellandroid.ViewModel.CurrentUser
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class DataServiceCampaign {
    private val client: OkHttpClient = OkHttpClient().newBuilder().readTimeout(30000L, TimeUnit.MILLISECONDS).build()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * An empty link asks for the first page of the team's campaigns; otherwise link is a next link.
     */
    fun requestFetchCampaigns(search: String, link: String, context: Context, completion: (CampaignData?, String?) -> Unit) {
        val base = if (link.isEmpty()) "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/campaigns?" else link
        val url = if (search.isEmpty()) base else base + "&search=" + URLEncoder.encode(search, "UTF-8")
        Log.i("Log", "\uD83D\uDD17 $url")
        var jsonString = ""
        val request = DataService.requestWithHeaders(context).get().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    jsonString = response.body?.string() ?: ""
                    completion(json.decodeFromString(CampaignData.serializer(), jsonString), null)
                } catch (e: Exception) {
                    DataService.recordException(e, jsonString)
                    completion(null, e.localizedMessage)
                }
            }
        })
    }
}
