/*
 * Sends the team's message-inbox requests over HTTP: the unread count, filtered and paged message
 * lists, one contact's thread, status changes, user assignment and deletion. Each method builds a
 * URL from urlBaseApi (most also add the current team id), takes base headers from
 * requestWithHeaders and enqueues the call on one shared OkHttpClient. Results come back
 * asynchronously through a completion lambda, as a decoded model with a null error or as null or
 * false with a message. All bodies go through one lenient Json instance, and most failures are
 * passed to recordException with whatever response text was read.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log

import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.Model.MessageAssignUser
import com.peldenix.swellandroid.Model.MessageAssignUserParam
import com.peldenix.swellandroid.Model.MessageData
import com.peldenix.swellandroid.Model.MessageStatus
import com.peldenix.swellandroid.Model.MessageStatusParam
import com.peldenix.swellandroid.Model.MessagesUnreadCount
import com.peldenix.swellandroid.Model.Status
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.Service.DataService.JSON
import com.peldenix.swellandroid.Service.DataService.recordException
import com.peldenix.swellandroid.Service.DataService.requestWithHeaders
import com.peldenix.swellandroid.Service.DataService.urlBaseApi
import com.peldenix.swellandroid.ViewModel.CurrentUser

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Keeps no state between calls except the client and decoder; each request holds its own
 * jsonString, so calls can overlap.
 */
class DataServiceMessage {
    /**
     * Shared by every request here, with a 30-second read timeout; the other timeouts stay at
     * OkHttp's defaults.
     */
    private val client = OkHttpClient()
        .newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Non-strict mode tolerates fields the models don't declare
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }


    /**
     * Gets the unread-message counts for the current team. If the team is not set, the path
     * contains "null". The HTTP status is not checked, so an error body is decoded as
     * MessagesUnreadCount and any decode failure reaches the caller as its message. If the body is
     * null, completion is never called.
     */
    fun requestFetchUnreadMessages(
        context: Context,
        completion: (MessagesUnreadCount?, String?) -> Unit
    ) {
        val url =
            ("${urlBaseApi}${CurrentUser.team.value?.id}/my-messages-and-all-messages-count")

        // Only onResponse fills this, so it is still empty when onFailure reports it.
        var jsonString = ""

        Log.i("Log", "\uD83D\uDD17 $url")

        val request = requestWithHeaders(context)
            .get()
            .url(url)
            .build()

        // enqueue returns at once and the callbacks run on an OkHttp background thread, so a
        // completion that touches the UI must switch threads itself.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                recordException(e, jsonString)
                completion(null, e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body and can only be called once per response.
                response.body?.string()?.let {
                    jsonString = it
                    try {
                        val count = json.decodeFromString(
                            MessagesUnreadCount.serializer(),
                            it
                        )
                        completion.invoke(count, null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("ERROR", e.localizedMessage)
                        completion(null, e.localizedMessage)
                    }

                }
            }
        })
    }

    /**
     * Each set filter adds a query pair that starts with "&", appended after the base URL's "?".
     * For example, status "open", mine true, unread false and search "a b" give
     * ".../messages?&status=open&mine=true&search=a+b". Only search is URL-encoded; status goes in
     * as given.
     */
    fun requestFetchMessages(
        mine: Boolean,
        unread: Boolean,
        status: String,
        search: String = "",
        urlNext: String = "",
        context: Context,
        completion: (MessageData?, String?) -> Unit
    ) {
        var jsonString = ""
        val params = StringBuilder("")

        if (status.isNotBlank())
            params.append("&status=$status")

        if (mine)
            params.append("&mine=true")

        if (unread)
            params.append("&unreadOnly=true")

        if (search.isNotBlank())
            params.append("&search=${URLEncoder.encode(search, "utf-8")}")

        // A non-empty urlNext replaces the base URL, but the filters are still appended to it, so
        // they are added again after whatever query urlNext already carries.
        val url =
            (if (urlNext.isEmpty()) ("${urlBaseApi}${CurrentUser.team.value?.id}/messages?") else (urlNext)) + params

        Log.i("Log", "\uD83D\uDD17 $url")

        val request = requestWithHeaders(context)
            .get()
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                recordException(e, jsonString)
                completion(null, e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                // The outer try covers reading the body, and the inner one covers decoding. Both
                // report the exception message with a leading space.
                try {
                    response.body?.string()?.let {
                        jsonString = it
                        try {
                            val messageData = json.decodeFromString(
                                MessageData.serializer(),
                                it
                            )
                            completion.invoke(messageData, null)
                        } catch (e: Exception) {
                            recordException(e, jsonString)
                            completion(null, " ${e.localizedMessage}")
                        }
                    }
                } catch (e: Exception) {
                    recordException(e, jsonString)
                    completion(null, " ${e.localizedMessage}")
                }

            }
        })
    }

    /**
     * Sends a PUT with the new status value to the contact's messages and reports success as a
     * Boolean plus an optional error text.
     */
    fun requestMessageStatus(
        status: Status,
        toContact: Contact,
        context: Context,
        completion: (Boolean, String?) -> Unit
    ) {

        // The URL carries whatever id the contact holds, including "null".
        val contactId = toContact.id

        val url = ("${urlBaseApi}${CurrentUser.team.value?.id}/contacts/${contactId}/messages")

        Log.i("Log", "\uD83D\uDD17 $url")

        var jsonString = ""

        val messageStatusParam = MessageStatusParam(status.value)

        // JSON is the media type from DataService; the body is the MessageStatusParam serialized
        // by its toJson.
        val body: RequestBody = messageStatusParam.toJson().toRequestBody(JSON)

        val request = requestWithHeaders(context)
            .put(body)
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                recordException(e, jsonString)
                completion(false, e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.body?.string()?.let {
                        jsonString = it
                        try {

                            val messageStatusResponse = json.decodeFromString(
                                MessageStatus.serializer(),
                                jsonString
                            )

                            messageStatusResponse?.let {

                                var errorsMsg = StringBuilder("")

                                // Error lines are gathered only when the response has a message.
                                // For example, message "Invalid" with errors.status ["required"]
                                // gives completion(false, "Invalid \nrequired \n"). With no
                                // message, the result counts as success even if errors are listed.
                                it.message?.let {
                                    errorsMsg.append("$it \n")

                                    messageStatusResponse.errors?.status?.let {
                                        for (item in it) {
                                            errorsMsg.append("$item \n")
                                        }
                                    }
                                }

                                // The builder is blank exactly when no message came back, so that
                                // single test sets both the success flag and whether an error text
                                // is passed.
                                completion(errorsMsg.isNullOrBlank(), if(errorsMsg.isNullOrBlank()) null else  errorsMsg.toString())
                            }

                        } catch (e: Exception) {
                            recordException(e, jsonString)
                            // If the body does not decode as MessageStatus, an HTTP 200 still
                            // counts as success, and the decode error text is passed along with
                            // it.
                            completion(response.code == 200, e.localizedMessage)
                        }
                    }
                } catch (e: Exception) {
                    recordException(e, jsonString)
                    completion(false, " ${e.localizedMessage}")
                }
            }
        })
    }

    /**
     * Loads the message thread for one contact. This path uses "contact" in the singular, unlike
     * the status and delete calls. A non-blank urlNext is used verbatim for the next page, and no
     * filters are added.
     */
    fun requestFetchMessagesFrom(
        contactId: Long,
        urlNext: String = "",
        context: Context,
        completion: (MessageData?, String?) -> Unit
    ) {

        val url = (if (urlNext.isBlank()) ("${urlBaseApi}${CurrentUser.team.value?.id}/contact/$contactId/messages") else
            urlNext)

        Log.i("Log", "\uD83D\uDD17 $url")

        var jsonString = ""

        val request = requestWithHeaders(context)
            .get()
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                recordException(e, jsonString)
                completion(null, e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                response.body?.string()?.let {
                    // Here a decode failure is both recorded and logged before reaching the
                    // caller.
                    try {
                        jsonString = it
                        val messageData = json.decodeFromString(
                            MessageData.serializer(),
                            it
                        )
                        completion.invoke(messageData, null)
                    } catch (e: Exception) {
                        recordException(e, jsonString)
                        e.printStackTrace()
                        Log.e("ERROR", e.localizedMessage)
                        completion(null, e.localizedMessage)
                    }
                }
            }
        })
    }


    /**
     * Replaces the users assigned to a contact with a POST. This URL is not scoped by team.
     */
    fun assignUsers(
        contactId: Long, users: List<User>, context: Context, completion: (MessageAssignUser?, String?) -> Unit
    ) {

        val url = "${urlBaseApi}assigned-users/$contactId"

        Log.i("Log", "\uD83D\uDD17 $url")

        var jsonString = ""

        val userIds = ArrayList<Long>()

        // Users whose id is null are dropped, so an empty list or one with only unsaved users
        // sends an empty id list.
        for (user in users) {
            user.id?.let { userIds.add(it) }
        }

        val bodyParams = MessageAssignUserParam(userIds)
        val body = bodyParams.toJson().toRequestBody(JSON)

        val request = requestWithHeaders(context)
            .post(body)
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                recordException(e, jsonString)
                Log.e("ERROR onFailure", e.localizedMessage)
                completion(null, e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                response.body?.string()?.let {


                    // A decode failure here is logged but not passed to recordException.
                    try {
                        jsonString = it
                        val messageAssignUser = json.decodeFromString(
                            MessageAssignUser.serializer(),
                            jsonString
                        )
                        completion.invoke(messageAssignUser, null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("ERROR", e.localizedMessage)
                        completion(null, e.localizedMessage)
                    }

                }
            }
        })
    }

    /**
     * Deletes the messages of one contact for the current team and reports success as a Boolean.
     */
    fun deleteMessage(contactId: Long, context: Context, completion: (Boolean, String?) -> Unit) {

        val url =
            ("${urlBaseApi}${CurrentUser.team.value?.id}/contacts/$contactId/messages")

        Log.i("Log", "\uD83D\uDD17 $url")

        var jsonString = ""

        val request = requestWithHeaders(context)
            .delete()
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                recordException(e, jsonString)
                completion(false, e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.body?.string()?.let {
                        jsonString = it

                        try {
                            val deletedMessage = json.decodeFromString(
                                Message.serializer(),
                                jsonString
                            )

                            // When the server returns a message field, success means it is blank
                            // once trimmed. For example, "  " gives completion(true, "  ") and
                            // "Not found" gives completion(false, "Not found"). When the field is
                            // absent, an HTTP 200 decides.
                            deletedMessage.let {
                                val msg = it.message
                                // A blank message from the server counts as success
                                if (msg != null) {
                                    completion(msg.trim().isNullOrEmpty(), msg)
                                } else {
                                    completion(response.code == 200, null)
                                }
                            }

                        } catch (e: Exception) {
                            // A body that is not a Message, such as an empty one, falls back to
                            // the status code with no error text.
                            completion(response.code == 200, null)
                        }
                    }
                } catch (e: Exception) {
                    // Only failures while reading the body reach here, and they always report
                    // false.
                    e.printStackTrace()
                    Log.e("ERROR", e.localizedMessage)
                    completion(false, e.localizedMessage)
                }
            }
        })
    }
}
