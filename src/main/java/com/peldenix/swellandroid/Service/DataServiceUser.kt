/*
 * Holds the user-related API calls: reading the signed-in profile, paging through and searching
 * the team's users, and uploading a new profile photo. Each method builds a request from
 * DataService's base URL and headers and enqueues it on this class's OkHttp client. It decodes the
 * body with the lenient Json instance and reports either a result or an error text through its
 * completion callback. Transport and decoding failures are also passed to
 * DataService.recordException with the body text read so far.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.FileUpload
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.Model.UserData
import com.peldenix.swellandroid.Model.UserListData
import com.peldenix.swellandroid.ViewModel.CurrentUser
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class DataServiceUser(private var context: Context) {

    private val client = OkHttpClient().newBuilder().readTimeout(30000L, TimeUnit.MILLISECONDS).build()
    /**
     * Lenient parsing with unknown keys ignored lets the models declare only the fields they use.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun requestUserProfile(completion: (result: User?, error: String?)-> Unit) {
        val url = DataService.urlBaseApi + "profile"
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
                        // Stored before decoding so that recordException in the catch receives the
                        // raw body that failed to parse.
                        jsonString = bodyString
                        val userData = json.decodeFromString(UserData.serializer(), bodyString)
                        // A non-empty server message is reported as the error even when data
                        // decoded. Because let is inline, the return leaves onResponse itself, so
                        // completion is not called a second time with the user.
                        userData.message.let { message ->
                            if (message.isNotEmpty()) {
                                completion(null, message)
                                return
                            }
                        }
                        val user = userData.data
                        completion(user, null)
                    } catch (e: Exception) {
                        DataService.recordException(e, jsonString)
                        completion(null, " " + e.localizedMessage)
                    }
                }
            }
        })
    }

    fun requestFetchTeamUsers(search: String, urlNext: String, completion: (result: UserListData?, error: String?)-> Unit) {
        var params = StringBuilder()

        // Worked example: the search a b encodes to a+b, giving ?search=a+b. With a urlNext ending
        // in ?page=2, the request becomes ...?page=2&search=a+b. A blank search adds nothing.
        if (search.isNotBlank()) {
            params.append("?search=" + URLEncoder.encode(search, "utf-8"))
        }

        val url = if (urlNext.isEmpty()) {
            DataService.urlBaseApi + CurrentUser.team.value?.id + "/users" + params
        } else {
            // urlNext already carries "?page=N", so the search joins it with "&".
            urlNext + params.toString().replaceFirst('?', '&')
        }

        Log.i("Log", "🔗 $url")

        var jsonString = ""
        val request: Request = DataService.requestWithHeaders(context).url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }

            // Decoding errors here pass the bare localized message, without the leading space the
            // profile call adds.
            override fun onResponse(call: Call, response: Response) {
                response.body?.let { responseBody ->
                    val bodyString = responseBody.string()
                    try {
                        jsonString = bodyString
                        val result = json.decodeFromString(UserListData.serializer(), bodyString)
                        completion(result, null)
                    } catch (e: Exception) {
                        DataService.recordException(e, jsonString)
                        completion(null, e.localizedMessage)
                    }
                }
            }
        })
    }

    /**
     * The context parameter shadows the constructor's context, so the headers for this call come
     * from the caller's context.
     */
    fun requestUpdateProfilePhoto(file: FileUpload?, context: Context, completion: (result: User?, error: String?)-> Unit) {
        val url = DataService.urlBaseApi + "profile"
        Log.i("Log", "🔗 $url")

        var jsonString = ""
        // A multipart body needs a part, so with no file nothing is sent.
        if (file == null) return completion(null, "No photo to upload")
        // The photo goes as a multipart form POST with one part named profile_img. An unparseable
        // mimeType gives a null media type, so the part is sent without a content type.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        file.let {
            requestBody.addFormDataPart(
                "profile_img",
                file.fileName,
                it.fileData.toRequestBody(file.mimeType.toMediaTypeOrNull()))
        }
        val request: Request =
            DataService.requestWithHeaders(context)
                .post(requestBody.build())
                .url(url)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }
            // The reply is decoded as UserData, and its data, the updated user, is handed to
            // completion.
            override fun onResponse(call: Call, response: Response) {
                response.body?.let { responseBody ->
                    val bodyString = responseBody.string()
                    try {
                        jsonString = bodyString
                        val userData = json.decodeFromString(UserData.serializer(), bodyString)
                        val errorMessage = ""
                        if (errorMessage.isNotEmpty()) {
                            completion(null, errorMessage)
                        } else {
                            completion(userData.data, null)
                        }
                    } catch (e: Exception) {
                        DataService.recordException(e, jsonString)
                        completion(null, e.localizedMessage)
                    }
                }
            }
        })
    }
}
