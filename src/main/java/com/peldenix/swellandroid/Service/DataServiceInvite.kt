/*
 * Posts an invite for the current team and sorts the reply into three outcomes: refused as already
 * sent, refused with a message or without an id, or stored. It keeps its own OkHttp client and
 * Json parser, configured the same way as DataService's, and uses DataService only for the
 * address, headers, content type and error logging. The completion runs on OkHttp's callback
 * thread.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.Invite
import com.peldenix.swellandroid.Model.InviteErrorType
import com.peldenix.swellandroid.Model.InvitePostData
import com.peldenix.swellandroid.ViewModel.CurrentUser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class DataServiceInvite {
    private val client: OkHttpClient = OkHttpClient().newBuilder().readTimeout(30000L, TimeUnit.MILLISECONDS).build()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Completion gets the stored invite, or an error text; overrideStatus is true when the invite
     * was refused only because one was already sent, so a resend with override can go through.
     */
    fun sendInvite(postData: InvitePostData, context: Context, completion: (Invite?, Boolean, String?) -> Unit) {
        val url = "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/invites"
        Log.i("Log", "\uD83D\uDD17 $url")
        var jsonString = ""
        // Klaxon writes the body, and DataService.JSON gives it its content type.
        val postBody = postData.toJson().toRequestBody(DataService.JSON)
        val request = DataService.requestWithHeaders(context).post(postBody).url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, false, ex.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    jsonString = response.body?.string() ?: ""
                    // The message is read from the raw JSON tree before decoding. A reply that is
                    // not a JSON object throws here and goes to the catch.
                    val message = json.parseToJsonElement(jsonString).jsonObject["message"]?.jsonPrimitive?.contentOrNull
                    val invite = json.decodeFromString(Invite.serializer(), jsonString)
                    // The order matters. An already-sent refusal can also carry a message, so it
                    // is checked before the generic message branch. For example, error AlreadySent
                    // with message X gives (invite, true, X). Message Y with no error gives (null,
                    // false, Y). An id of 5 with no message gives (invite, false, null).
                    when {
                        invite.error == InviteErrorType.AlreadySent -> completion(invite, true, message ?: "Invite already sent.")
                        // A reply with neither a message nor an id reports the text Empty.
                        message != null || invite.id == null -> completion(null, false, message ?: "Empty")
                        else -> completion(invite, false, null)
                    }
                } catch (e: Exception) {
                    DataService.recordException(e, jsonString)
                    // Transport failures and parse failures both report overrideStatus as false,
                    // so no resend is offered.
                    completion(null, false, e.localizedMessage)
                }
            }
        })
    }
}
