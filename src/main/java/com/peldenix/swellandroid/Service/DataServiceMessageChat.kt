/*
 * Wraps three team-scoped message endpoints in OkHttp calls: fetching a page of a contact's
 * messages, posting a new message as a multipart form, and marking a contact's messages read. Each
 * method builds its URL from DataService.urlBaseApi and the current team's id, takes headers from
 * DataService.requestWithHeaders, and enqueues the call asynchronously. As a result, completion
 * runs on OkHttp's callback thread, not on the caller's. Results reach the caller only through the
 * completion lambda, which gets either a parsed model or an error string.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.FileUpload
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.Model.MessageData
import com.peldenix.swellandroid.ViewModel.CurrentUser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class DataServiceMessageChat {
    /**
     * One client serves all requests made through this instance. The 30-second read timeout limits
     * how long a stalled response can wait before onFailure fires.
     */
    private val client = OkHttpClient().newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * With ignoreUnknownKeys, responses can carry keys the models don't declare without failing the
     * parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * urlNext lets a caller follow a pagination link. When it is empty, the first-page URL is
     * built instead; for example, team 5 and contact 12 give base + "5/contact/12/messages".
     */
    fun requestFetchMessagesFrom(contactId:Long, urlNext: String = "", context: Context, completion: (MessageData?, String?)->Unit) {
        var url = urlNext
        if (url.isEmpty()){
            url = "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/contact/$contactId/messages"
        }
        Log.i("Log","\uD83D\uDD17 $url")
        // The raw body is kept here so that recordException can log it together with a parse
        // error. It is assigned before decoding, so a failed decode still reports the text.
        var jsonString: String = ""
        //Network Request
        val request = DataService.requestWithHeaders(context).get().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                ex.printStackTrace()
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }
            override fun onResponse(call: Call, response: Response) {
                response.body?.string()?.let {
                    try{
                        jsonString = it
                        // With ignoreUnknownKeys, extra fields don't fail the parse. Malformed
                        // JSON or a missing required field throws into the catch below.
                        val data = json.decodeFromString(MessageData.serializer(), it)
                        completion(data,null)
                    } catch (ex:Exception) {
                        DataService.recordException(ex, jsonString)
                        completion (null, " ${ex.localizedMessage}")
                    }
                }
            }
        })
    }

    /**
     * facebookPage chooses the channel. When it is non-null, the form carries facebook_page;
     * otherwise it carries to_phone from the contact, never both.
     */
    fun requestSend(message: String?, toContact: Contact, facebookPage: Long?, file: FileUpload?, context: Context, completion: (Message?, String?)->Unit) {
        val url = "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/messages"
        Log.i("Log","\uD83D\uDD17 $url")
        var jsonString: String = ""
        //Body Generation of the Request with inner params

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        // The contact part is added only when the contact has an id.
        toContact.id?.let{requestBody.addFormDataPart("contact", toContact.id.toString())}
        if (facebookPage != null)
            requestBody.addFormDataPart("facebook_page", facebookPage.toString())
        else
            requestBody.addFormDataPart("to_phone", toContact.phoneNumber.toString())
        // Text is sent only when it has non-whitespace content: "  " is dropped, while " hi " is
        // sent untrimmed.
        message?.let{if (message.trim().toString().isNotEmpty()) requestBody.addFormDataPart("text", message.toString())}
        // The file part uses the FileUpload's name, mime type and bytes. A mime type that can't be
        // parsed gives a null media type.
        file?.let{requestBody.addFormDataPart("file", file.fileName, RequestBody.create(file.mimeType.toMediaTypeOrNull(),file.fileData))}

        //Build The request
        val request = DataService.requestWithHeaders(context).post(requestBody.build()).url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DataService.recordException(e, jsonString)
                Log.e("ERROR", e.localizedMessage)
                completion(null, e.localizedMessage)
            }
            override fun onResponse(call: Call, response: Response) {
                try{
                    response.body?.string()?.let {
                        jsonString = it
                        val reply = json.decodeFromString(Message.serializer(), jsonString)
                        // A reply can decode and still carry validation errors. These are joined
                        // into one string: the top-level message and a blank line, then the first
                        // error of text, to_phone, file, facebook_page and contact, in that order.
                        var messageError: StringBuilder = StringBuilder("")
                        reply.message?.let { messageError.append( "$it \n\n") }
                        reply.errors?.let { errors ->
                            errors.text?.let{ messageError.append("${it.first()} \n") }
                            errors.toPhone?.let{ messageError.append("${it.first()} \n") }
                            errors.file?.let{ messageError.append("${it.first()} \n") }
                            errors.facebookPage?.let{ messageError.append("${it.first()} \n") }
                            errors.contact?.let{ messageError.append("${it.first()} \n") }
                        }
                        // Any collected error text counts as failure, so the caller gets either
                        // the reply or an error message, never both.
                        if (messageError.isNotEmpty())
                            completion(null, messageError.toString())
                        else
                            completion (reply,null)
                    }
                }catch (e:Exception){
                    // Parse errors on this path are printed and returned but not passed to
                    // recordException.
                    e.printStackTrace()
                    completion(null, e.localizedMessage)
                }
            }
        })
    }

    /**
     * Sends an empty JSON-typed PATCH to the contact's messages-mark-as-read path. The completion
     * receives only an error string, or null.
     */
    fun requestReadMessage(contactId: Long, context: Context, completion: (String?)->Unit){
        val url = "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/messages-mark-as-read/${contactId}"
        Log.i("Log","\uD83D\uDD17 $url")

        //Body Generation of the Request
        val requestBody = "".toRequestBody(DataService.JSON)

        //Build The request
        val request = DataService.requestWithHeaders(context).patch(requestBody).url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, ex.localizedMessage)
                completion(ex.localizedMessage)
            }
            override fun onResponse(call: Call, response: Response) {
                // Any HTTP response counts as success, whatever its status. The body is never
                // read, so closing it releases the connection.
                response.close()
                completion(null)
            }
        })
    }
}
