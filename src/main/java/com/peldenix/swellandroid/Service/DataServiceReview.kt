/*
 * Loads reviews and posts comments and replies through asynchronous OkHttp calls, reporting each
 * result or error text to a completion that runs on OkHttp's background thread. URLs are built
 * from DataService.urlBaseApi and the team id in CurrentUser, so a team should be set before
 * calling; with none, that path segment reads null. sendComment and replyReview are chained. A
 * comment is created first, and once the server returns its data, the same comment's body is
 * posted as the review reply. Only that second call's result reaches the caller.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.icu.text.SimpleDateFormat
import android.util.Log
import com.peldenix.swellandroid.Model.Campaign
import com.peldenix.swellandroid.Model.Comment
import com.peldenix.swellandroid.Model.CommentData
import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.Model.ReviewData
import com.peldenix.swellandroid.Model.ReviewParameter
import com.peldenix.swellandroid.Model.ReviewReply
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.ui.filter.FilterForm
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class DataServiceReview {
    private val client: OkHttpClient =  OkHttpClient().newBuilder()
        .readTimeout(
                30000L,
                TimeUnit.MILLISECONDS
        )
        .build()

    /**
     * Marked internal, so other code in the module can decode with the same settings. Unknown
     * response keys are ignored.
     */
    internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun requestFetchReviews(urlNext: String = "", location: Location?, campaign: Campaign?, fromDate: Date? , toDate:Date?, origin: String?, context: Context, completion: (ReviewData?, String?) -> Unit) {
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        var jsonString = ""
        val filterForm = FilterForm.instance

        // The date values come from the shared FilterForm, not from the fromDate and toDate
        // arguments. Those arguments only decide below whether each date key is sent.
        val reviewParameter = ReviewParameter(
                location?.id.toString(),
                campaign?.id.toString(),
            filterForm.fromDate?.let{dateFormatter.format(it)},
            filterForm.toDate?.let { dateFormatter.format(it) },
                origin
        )
        // Every filter starts with &, so the first URL has ?& right after reviews. For example,
        // location 5 and campaign 7 give …/reviews?&location_id=5&campaign_id=7.
        val queryToAppend = StringBuilder()
        if (location != null)
            queryToAppend.append("&location_id=${reviewParameter.locationId}")
        if (campaign != null)
            queryToAppend.append("&campaign_id=${reviewParameter.campaignId}")
        if (fromDate != null)
            queryToAppend.append("&from_date=${reviewParameter.fromDate}")
        if (toDate != null)
            queryToAppend.append("&to_date=${reviewParameter.toDate}")
        if (origin != null)
            queryToAppend.append("&origin=${reviewParameter.origin}")
        // A non-empty urlNext is used as given, with the filters appended. It must therefore
        // already contain a query string for the leading & to fit.
        val urlWithQuery = if (urlNext.isEmpty())
            DataService.urlBaseApi + "${CurrentUser.team.value?.id}/reviews?${queryToAppend}"
        else
            "$urlNext$queryToAppend"

        Log.i("Log", "\uD83D\uDD17 $urlWithQuery")
        val request = DataService.requestWithHeaders(context).get().url(urlWithQuery).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes the text null and is still decoded. Completion is
                // therefore called either way, with the decoded result or through the catch.
                response.body?.string().toString().let { stringBody ->
                    try {
                        jsonString = stringBody
                        completion(json.decodeFromString(ReviewData.serializer(), stringBody), null)
                    } catch (e: Exception) {
                        DataService.recordException(e, jsonString)
                        completion(null, " " + e.localizedMessage)
                    }
                }
            }

            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }
        })
    }

    fun sendComment(message: String, reviewId: Long, context: Context, completion: (Comment?, String?) -> Unit) {

        // No id is set here. This same Comment object is later handed to replyReview.
        val comment = Comment(null, reviewId, CurrentUser.user?.id, message, "reviews")
        val postBody = comment.toJson().toRequestBody(DataService.JSON)

        val url = DataService.urlBaseApi + "${CurrentUser.team.value?.id}/comments"
        Log.i("Log", "\uD83D\uDD17 $url")
        var jsonString = ""
        val request = DataService.requestWithHeaders(context).post(postBody).url(url).build()
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                // If the response has no body, completion is not called.
                response.body?.let { body ->
                    body.string().let { stringBody ->
                try {
                    jsonString = stringBody
                        // When data is present, the second request is made and the caller's
                        // completion receives that reply's outcome instead of this one. Otherwise
                        // a server message, or Empty when neither field is present, ends the chain
                        // as an error. Unlike in requestFetchReviews, the exception text here has
                        // no leading space.
                        json.decodeFromString(CommentData.serializer(), stringBody).let { commentData ->
                            commentData.data?.let {
                                this@DataServiceReview.replyReview(reviewId, comment, context) { commentReply, errorString ->
                                    completion(commentReply, errorString)
                                }
                            } ?: commentData.message?.let { message ->
                                completion(null, message)
                            } ?: completion(null, "Empty")
                        }
                } catch (e: Exception) {
                    DataService.recordException(e, jsonString)
                    completion(null, e.localizedMessage)
                }
            }
        }}

            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }
        })
    }

    fun replyReview(reviewId: Long, comment: Comment, context: Context, completion: (Comment?, String?) -> Unit) {
        // Only the comment body is sent, and it is posted to the singular review path for this
        // reviewId.
        val reviewReply = ReviewReply(comment.body)
        val postBody = reviewReply.toJson().toRequestBody(DataService.JSON)
        val url = DataService.urlBaseApi + "${CurrentUser.team.value?.id}/review/$reviewId"
        Log.i("Log", "\uD83D\uDD17 $url")
        var jsonString = ""
        val request = DataService.requestWithHeaders(context).post(postBody).url(url).build()
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                // With no body, completion is not called.
                response.body?.let { body ->
                    body.string().let { stringBody ->
                        try {
                            jsonString = stringBody
                            // The body is parsed before the status is checked, so an unparseable
                            // body ends in the catch whatever the status. On success (200) the
                            // caller gets the original comment, not commentReply.
                            json.decodeFromString(Comment.serializer(), stringBody).let { commentReply ->
                                if (response.code == 200)
                                    completion(comment, null)
                                else
                                    completion(null, commentReply.message)

                            }
                        } catch (e: Exception) {
                            DataService.recordException(e, jsonString)
                            completion(null, e.localizedMessage)
                        }
                    }
                }

            }

            override fun onFailure(call: Call, ex: IOException) {
                DataService.recordException(ex, jsonString)
                completion(null, ex.localizedMessage)
            }
        })
    }
}
