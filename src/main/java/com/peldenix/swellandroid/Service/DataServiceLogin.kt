/*
 * Signs a user in with the OAuth password grant. It posts the credentials as JSON to the token
 * endpoint and decodes the reply into Authentication. It then stores the token, fetches the user
 * profile and then the team, and reports all three through one completion callback. Any failure
 * along the way reports only an error message. The raw reply is kept in jsonString so every
 * recorded exception can carry it.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.Model.Authentication
import com.peldenix.swellandroid.Model.AuthenticationPostData
import com.peldenix.swellandroid.Model.Team
import com.peldenix.swellandroid.Model.User
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class DataServiceLogin(context: Context) {
    /**
     * Read timeout is 30 seconds; connect and write timeouts keep OkHttp's defaults.
     */
    private val client: OkHttpClient = OkHttpClient().newBuilder().readTimeout(30000, TimeUnit.MILLISECONDS).build()
    /**
     * Lenient decoding that ignores unknown keys lets extra or loosely formatted fields in the
     * token reply still parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    //Context
    private var context: Context = context
    private val dataServiceTeam = DataServiceTeam(context)
    private val dataServiceUser = DataServiceUser(context)

    //Login Service
    fun requestLoginWith(username: String, password: String,
                         completion: (data: Authentication?, user: User?, team: Team?,error: String?) -> Unit) {
        val url = DataService.urlBase + "oauth/token"

        Log.i("Log", "\uD83D\uDD17 $url")

        // Captured by the callbacks below; it stays empty when the request fails before any body
        // is read.
        var jsonString = ""

        val clientId = DataService.clientId
        val clientSecret = DataService.clientSecret
        val parsedUsername = username.toLowerCase()
        val postBody = AuthenticationPostData(
            grantType = "password",
            client_id = clientId,
            client_secret = clientSecret,
            username = parsedUsername,
            password = password
        )
        val body: RequestBody = postBody.toJson().toRequestBody(DataService.JSON)
        val request = Request.Builder().post(body).url(url).build()
        // enqueue runs asynchronously, so completion is invoked from OkHttp's callback thread, not
        // the caller's.
        client.newCall(request).enqueue(object : Callback{
            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, null, null,  ex.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                response.body?.string()?.let {jsonData ->
                    try {
                        jsonString = jsonData
                        val authenticationData = json.decodeFromString(Authentication.serializer(), jsonData)
                        // A decoded errorDescription means the server rejected the login; the
                        // early return ends onResponse without storing a token.
                        authenticationData.errorDescription?.let {
                            DataService.recordException(null, jsonString)
                            completion(null,null,null, it)
                            return
                        }
                        // The token is stored before the profile and team requests are made.
                        DataService.setToken(authentication = authenticationData, context = context)
                        dataServiceUser.requestUserProfile { user, error ->
                            if (error != null) {
                                DataService.recordException(null, jsonString)
                                completion(null, null, null, error)
                                // This return leaves only the profile lambda, so the team is never
                                // fetched after a profile error.
                                return@requestUserProfile
                            }
                            user?.email?.let {
                                FirebaseCrashlytics.getInstance().setUserId(it)
                            }
                            dataServiceTeam.requestFetchTeam { team, teamError ->
                                if (teamError != null) {
                                    // Team errors are passed to completion without being recorded
                                    // through recordException.
                                    completion(null,null,null, teamError)
                                    return@requestFetchTeam
                                }
                                completion(authenticationData,user,team, null)
                            }

                        }
                    } catch(ex: Exception) {
                        DataService.recordException(ex, jsonString)
                        completion(null, null, null, ex.localizedMessage)
                    }
                }
            }
        })
    }

}
