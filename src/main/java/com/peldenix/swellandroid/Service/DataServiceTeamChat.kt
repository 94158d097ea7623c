/*
 * Runs the team chat requests for the current team: listing and paging conversations, marking one
 * read, paging its messages, creating a direct or group conversation, and posting a message with
 * an optional file. Every public method starts from DataService's authorized request builder and
 * hands it to the private send. send runs the request on this class's own client and, unlike
 * DataService.get, checks the HTTP status. On a failed status the error text is read from the
 * reply's message field through TeamChatMessageData, whatever type the caller expected.
 * Completions run on OkHttp's callback thread.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.FileUpload
import com.peldenix.swellandroid.Model.TeamChatConversationDirectParam
import com.peldenix.swellandroid.Model.TeamChatConversationGroupNameParam
import com.peldenix.swellandroid.Model.TeamChatMessage
import com.peldenix.swellandroid.Model.TeamChatMessageData
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.ViewModel.CurrentUser
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class DataServiceTeamChat {
    private val client: OkHttpClient = OkHttpClient().newBuilder().readTimeout(30000L, TimeUnit.MILLISECONDS).build()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * This is a getter, so each request is built for the team CurrentUser holds at that moment.
     */
    private val urlConversations get() = "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/team-conversations"

    /**
     * An empty urlNext asks for the first page; the search and status filters are added to either.
     */
    fun requestFetchListConvesation(search: String, status: String, urlNext: String, context: Context, completion: (TeamChatMessageData?, String?) -> Unit) {
        // The first-page URL ends in a question mark so each filter below can start with an
        // ampersand, giving for example team-conversations?&search=ab&status=open. A next link is
        // used as given, and the same filters are appended to it.
        var url = if (urlNext.isEmpty()) "$urlConversations?" else urlNext
        // Only search is URL-encoded; status is appended exactly as passed.
        if (search.isNotEmpty()) url += "&search=" + URLEncoder.encode(search, "UTF-8")
        if (status.isNotEmpty()) url += "&status=$status"
        send(DataService.requestWithHeaders(context).get().url(url), TeamChatMessageData.serializer(), completion)
    }

    fun requestReadConvesation(teamConversationId: Long, context: Context, completion: (TeamChatMessageData?, String?) -> Unit) {
        // OkHttp requires a body for PUT, so an empty JSON body is sent.
        val request = DataService.requestWithHeaders(context).put("".toRequestBody(DataService.JSON)).url("$urlConversations/$teamConversationId/read")
        send(request, TeamChatMessageData.serializer(), completion)
    }

    fun requestFetchConvesationMessages(teamConversationId: Long, urlNext: String, context: Context, completion: (TeamChatMessageData?, String?) -> Unit) {
        // No filters are added here, unlike the conversation list. A next link is used unchanged.
        val url = if (urlNext.isEmpty()) "$urlConversations/$teamConversationId/messages" else urlNext
        send(DataService.requestWithHeaders(context).get().url(url), TeamChatMessageData.serializer(), completion)
    }

    /**
     * Without a name the conversation is direct; with one it is a named group.
     */
    fun createTeamConversation(users: MutableList<User>, name: String?, context: Context, completion: (TeamChatMessageData?, String?) -> Unit) {
        // Users without an id are dropped, so the id list can be shorter than users.
        val ids = users.mapNotNull { it.id }
        // A blank name counts as no name, so a name of only spaces creates a direct conversation.
        val body = if (name.isNullOrBlank()) TeamChatConversationDirectParam(ids, "direct").toJson()
                   else TeamChatConversationGroupNameParam(ids, "group", name).toJson()
        val request = DataService.requestWithHeaders(context).post(body.toRequestBody(DataService.JSON)).url(urlConversations)
        send(request, TeamChatMessageData.serializer(), completion)
    }

    fun requestSend(message: String, teamConversationId: Long, context: Context, file: FileUpload? = null, completion: (TeamChatMessage?, String?) -> Unit) {
        // This is a multipart form. The text always goes in the message part. The file part is
        // added only when a file is given, and its media type comes from mimeType, which is null
        // if it does not parse.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("message", message)
        file?.let { requestBody.addFormDataPart("file", it.fileName, RequestBody.create(it.mimeType.toMediaTypeOrNull(), it.fileData)) }
        val request = DataService.requestWithHeaders(context).post(requestBody.build()).url("$urlConversations/$teamConversationId/messages")
        send(request, TeamChatMessage.serializer(), completion)
    }

    /**
     * A reply with a message and no data is the server's refusal; its message is the error.
     */
    private fun <T> send(request: Request.Builder, serializer: KSerializer<T>, completion: (T?, String?) -> Unit) {
        // Built once, so the logged URL and the sent request are the same.
        val built = request.build()
        Log.i("Log", "\uD83D\uDD17 ${built.url}")
        var jsonString = ""
        client.newCall(built).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    jsonString = response.body?.string() ?: ""
                    // isSuccessful covers codes 200 to 299. For any other code the body is decoded
                    // as TeamChatMessageData only to read its message, whatever T is. With no
                    // message the text becomes Error plus the code, such as Error 500. A body that
                    // does not decode goes to the catch.
                    if (!response.isSuccessful) {
                        val error = json.decodeFromString(TeamChatMessageData.serializer(), jsonString).message
                        completion(null, error ?: "Error ${response.code}")
                    } else {
                        // Only a successful reply is decoded as the caller's type T.
                        completion(json.decodeFromString(serializer, jsonString), null)
                    }
                } catch (e: Exception) {
                    DataService.recordException(e, jsonString)
                    completion(null, e.localizedMessage)
                }
            }
        })
    }
}
