package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.DashboardPublicOverview
import com.peldenix.swellandroid.Model.DashboardPublicOverviewData
import com.peldenix.swellandroid.ViewModel.CurrentUser
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import unnamed.Dashboard
import java.io.IOException
import java.util.concurrent.TimeUnit

class DataServiceDashboard {
    private val client: OkHttpClient = OkHttpClient().newBuilder().readTimeout(30000L, TimeUnit.MILLISECONDS).build()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun requestDashboard(type: String, context: Context, completion: (Dashboard?, String?) -> Unit) {
        request("dashboard/$type", Dashboard.serializer(), context, completion)
    }

    fun requestDashboardPublicOverview(context: Context, completion: (List<DashboardPublicOverview>?, String?) -> Unit) {
        request("dashboard/public-overview", DashboardPublicOverviewData.serializer(), context) { data, error ->
            completion(data?.data, error)
        }
    }

    private fun <T> request(path: String, serializer: KSerializer<T>, context: Context, completion: (T?, String?) -> Unit) {
        val url = "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/$path"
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
                    completion(json.decodeFromString(serializer, jsonString), null)
                } catch (e: Exception) {
                    DataService.recordException(e, jsonString)
                    completion(null, e.localizedMessage)
                }
            }
        })
    }
}
