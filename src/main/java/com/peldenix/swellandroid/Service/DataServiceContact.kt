/*
 * Syncs team contacts between a REST API and the local ContactRepository, and creates or updates
 * single contacts over HTTP. requestFetchContacts is the central read: it serves stored rows
 * unless told to skip them or none exist, and otherwise runs an async OkHttp GET and decodes
 * ContactData. parseAllContactsToLocal calls it with forceApi, stores each contact and its
 * locations, then follows the next-page link; syncAllTeamsContacts clears the repository and
 * starts this for each team. postContact and putContact send a ContactPost, turn a response
 * carrying a message into an error text, and otherwise write the returned contact locally. Results
 * reach callers through completion callbacks on OkHttp's callback thread, except the paging
 * completions, which are relaunched on the main dispatcher.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import android.util.Log
import com.peldenix.swellandroid.App
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.ContactData
import com.peldenix.swellandroid.Model.ContactPost
import com.peldenix.swellandroid.Model.Errors
import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.Model.TeamElement
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.Util.onlyHttps
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.repository.ContactRepository
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class DataServiceContact {
    /**
     * One client per instance, with a 30-second read timeout, shared by every request below.
     */
    private val client = OkHttpClient().newBuilder()
        .readTimeout(30000, TimeUnit.MILLISECONDS)
        .build()

    /**
     * With ignoreUnknownKeys false, any response field the models don't declare makes decoding
     * throw; the callbacks catch that and report it as an error.
     */
    internal val json = Json { ignoreUnknownKeys = false }

    internal val repositoryContact: ContactRepository by lazy {
        App.repositoryContact
    }

    /// Methods

    fun syncAllTeamsContacts() {
        val teams = CurrentUser.teams.value ?: return

        // The reset runs before any page is requested, so the repository stays empty until the
        // first responses are saved; a null team list returns earlier and leaves stored data
        // untouched.
        repositoryContact.resetContacts()
        teams.forEach { team ->
            parseAllContactsToLocal(team = team) {
                // The completion type returns a Job, so the log is wrapped in a launch to produce
                // one.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        Log.i("LOG", "✅ ${team.team}")
                    }
                }
            }
        }
    }

    /**
     * Each page that has a next link passes this caller's completion down as a relay, so the first
     * caller's completion fires once, after the last page is stored. A null response or null data
     * list returns without calling completion.
     */
    internal fun parseAllContactsToLocal(
        urlNext: String = "",
        team: TeamElement,
        completion: (Boolean) -> kotlinx.coroutines.Job
    ) {
        requestFetchContacts(
            forceApi = true,
            teamIdParam = team.id.toString(),
            urlNext = urlNext,
            context = SwellContext.appContext
        ) { data: ContactData?, _ ->

            if (data == null || data.data == null) return@requestFetchContacts

            try {
                // Contacts and locations are stored under the team id as a string, the same key
                // requestFetchContacts reads with.
                data.data?.forEach { contact ->
                    repositoryContact.saveContact(contact, team.id.toString())
                    contact.locations?.forEach { location ->
                        repositoryContact.saveLocation(location, contact, team.id.toString())
                    }
                }

                if (data.links != null) {
                    // When the next link is absent or onlyHttps yields null, no further page is
                    // fetched and the completion below reports true.
                    data.links?.next?.onlyHttps?.let {
                        parseAllContactsToLocal(urlNext = it, team = team) {
                            GlobalScope.launch {
                                withContext(Dispatchers.Main) {
                                    completion(true)
                                }
                            }
                        }
                        // Skips this page's own completion; it now runs only when the next page
                        // finishes.
                        return@requestFetchContacts
                    }
                }

                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        completion(true)
                    }
                }
            } catch (e: Exception) {
                Log.e("Error", "${e.localizedMessage}")

                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        completion(false)
                    }
                }
            }
        }
    }

    /**
     * Builds the URL from base, team and params; for team "7" and search "a b" it is
     * "<base>7/contacts?&per_page=500&search=a+b". With urlNext set, the params are appended to
     * that link as given, so "…/contacts?page=2" becomes "…/contacts?page=2&per_page=500".
     */
    fun requestFetchContacts(
        urlNext: String = "",
        search: String = "",
        forceApi: Boolean = false,
        teamIdParam: String = "",
        context: Context,
        completion: (ContactData?, String?) -> Unit
    ) {
        var forceApi = forceApi
        var teamId = teamIdParam

        if (teamId.isBlank())
            // With no current team, the null id's toString gives the string "null", which then
            // goes into the query and the URL.
            teamId = CurrentUser.team.value?.id.toString()

        // 1. Fetch from local
        if (!forceApi) {
            val contacts = repositoryContact.getContacts(search, teamId)
            // Local rows end the call here: forceApi stays false, so no request is made. An empty
            // result sets forceApi so the API is asked instead.
            if (contacts.size > 0) {
                completion(ContactData(contacts), null)
            } else {
                forceApi = true
            }
        }

        // 2. Fetch from api
        val params = StringBuilder("&per_page=500")

        if (search.isNotBlank()) {
            params.append("&search=${URLEncoder.encode(search, "utf-8")}")
        }

        if (forceApi) {
            var url = if (urlNext.isEmpty())
                "${DataService.urlBaseApi}$teamId/contacts?$params"
            else "$urlNext$params"

            Log.i("Log", "🔗 $url")

            // Holds the raw response body so recordException can report it with a decode failure;
            // it stays empty for transport failures.
            var jsonError = ""
            val request: Request =
                DataService.requestWithHeaders(context).get().url(url).build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    DataService.recordException(e, jsonError)
                    completion(null, e.localizedMessage)
                }

                override fun onResponse(call: Call, response: Response) {
                    // A missing body calls no completion at all.
                    response.body?.string()?.let { jsonString ->
                        try {
                            jsonError = jsonString

                            // The decoded page goes straight to completion; nothing is saved here,
                            // which is left to callers such as parseAllContactsToLocal.
                            json.decodeFromString(ContactData.serializer(), jsonString).let { data ->
                                completion(data, null)
                            }
                        } catch (e: Exception) {
                            DataService.recordException(e, jsonError)
                            completion(null, e.localizedMessage)
                        }
                    }
                }
            })
        }
    }


    /**
     * Adds the first phone and first email message after the main one: "Invalid" with phone
     * ["taken"] gives "Invalid \n\n taken". An empty list makes first() throw, which the callers'
     * catch blocks turn into an error completion.
     */
    internal fun parseContactErrors(messageError: String, errors: Errors?): String {
        val stringBuilder = StringBuilder("$messageError \n")
        errors?.phoneNumber?.first()?.let { stringBuilder.append("\n $it") }
        errors?.email?.first()?.let { stringBuilder.append("\n $it") }
        return stringBuilder.toString()
    }

    fun postContact(
        contact: ContactPost,
        location: Location?,
        context: Context,
        completion: (Contact?, String?) -> Unit
    ) {
        // The request body is built first, so a failing toJson throws before any request is sent.
        val body = contact.toJson().toRequestBody(DataService.JSON)

        // The team id is read at call time; a null team puts "null" into the path.
        val url = "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/contacts"

        Log.i("Log", "🔗 $url")

        var jsonError = ""
        val request: Request = DataService.requestWithHeaders(context).post(body).url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DataService.recordException(e, jsonError)
                completion(null, e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.body?.string()?.let { jsonString ->
                        jsonError = jsonString
                        json.decodeFromString(Contact.serializer(), jsonString).let { contactResponse ->
                            contactResponse.message?.let {
                                val error = parseContactErrors(
                                    messageError = it, errors = contactResponse.errors
                                )
                                completion(null, error)
                                // A return from onResponse, so the save and the success completion
                                // below never run after an error.
                                return
                            }

                            repositoryContact.saveContact(
                                contactResponse,
                                CurrentUser.team.value?.id.toString()
                            )
                            // Only creation stores a location, linked to the contact the server
                            // returned, so it carries the server's data.
                            location?.let {
                                repositoryContact.saveLocation(location, contactResponse, CurrentUser.team.value?.id.toString())
                            }
                            completion(contactResponse, null)
                        }
                    }
                } catch (e: Exception) {
                    DataService.recordException(e, jsonError)
                    completion(null, e.localizedMessage)
                }
            }
        })
    }

    fun putContact(
        contact: ContactPost,
        context: Context,
        completion: (Contact?, String?) -> Unit
    ) {
        val body = contact.toJson().toRequestBody(DataService.JSON)

        // With a null id no request is sent and the completion gets an error text at once.
        contact.id?.toLong()?.let { id ->
            val url = "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/contacts/$id/update"

            Log.i("Log", "🔗 $url")

            var jsonError = ""
            val request: Request = DataService.requestWithHeaders(context).put(body).url(url).build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    DataService.recordException(e, jsonError)
                    completion(null, e.localizedMessage)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.body?.string()?.let { jsonString ->
                            jsonError = jsonString
                            json.decodeFromString(Contact.serializer(), jsonString).let { contactResponse ->
                                contactResponse.message?.let {
                                    val error = parseContactErrors(
                                        messageError = it, errors = contactResponse.errors
                                    )
                                    completion(null, error)
                                    return
                                }

                                // Updates the existing stored row instead of saving it as a new
                                // one, under the current team's id.
                                repositoryContact.updateContact(
                                    contactResponse,
                                    CurrentUser.team.value?.id.toString()
                                )
                                completion(contactResponse, null)
                            }
                        }
                    } catch (e: Exception) {
                        DataService.recordException(e, jsonError)
                        completion(null, e.localizedMessage)
                    }
                }
            })
        } ?: completion(null, "Contact required to update")
    }
}
