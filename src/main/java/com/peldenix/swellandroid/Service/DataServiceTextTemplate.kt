/*
 * Loads one page of text templates of a given type for the current user's team and passes the
 * decoded TextTemplateData or an error text to a callback. The first page's URL is built from the
 * team id and the template type. Later pages are requested by passing in the next-page URL the
 * server returned, which is used exactly as given.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.TemplateType
import com.peldenix.swellandroid.Model.TextTemplateData
import com.peldenix.swellandroid.ViewModel.CurrentUser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DataServiceTextTemplate() {

    private val client = OkHttpClient().newBuilder().readTimeout(30000L, TimeUnit.MILLISECONDS).build()
    /**
     * With ignoreUnknownKeys, the parser skips JSON keys that TextTemplateData does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun fetchTemplates(urlNext: String = "", typeTemplate: TemplateType, context: Context, completion: (result: TextTemplateData?, error: String?)-> Unit){
        // An empty urlNext means the first page: the path is the team id, then /templates/, then
        // the type's enum name in lower case.
        val url = if (urlNext.isEmpty()) {
            DataService.urlBaseApi + CurrentUser.team.value?.id + "/templates/" + typeTemplate.name.toLowerCase()
        } else {
            urlNext
        }
        Log.i("Log", "🔗 $url")
        var jsonString = ""
        val request: Request = DataService.requestWithHeaders(context).get().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }

            // OkHttp calls this on a background thread. Any status code reaches the decoder, and a
            // body that does not match TextTemplateData goes to the catch. Completion then gets
            // the message with a leading space.
            override fun onResponse(call: Call, response: Response) {
                response.body?.let { responseBody ->
                    val bodyString = responseBody.string()
                    try {
                        jsonString = ""
                        val result = json.decodeFromString(TextTemplateData.serializer(), bodyString)
                        completion(result, null)
                    } catch (e: Exception) {
                        DataService.recordException(e, jsonString)
                        completion(null, " " + e.localizedMessage)
                    }
                }
            }
        })
    }
}
