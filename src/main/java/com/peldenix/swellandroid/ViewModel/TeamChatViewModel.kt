/*
 * Holds the state of a team chat screen as LiveData, filled from DataServiceTeamChat requests for
 * conversation lists, conversation messages, new conversations and sent messages. Each request
 * sets isLoading, and its callback switches to the main dispatcher before it touches any LiveData.
 * Pages are appended to allTeamChatMessageList, which is then republished through
 * teamChatMessageList, and failures go to errorMessage. Paging depends on teamChatMessageData, the
 * last page response; reset clears it so the next fetch starts again from the first page. The
 * constructor opens a Pusher connection, and disconnect closes it.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.FileUpload
import com.peldenix.swellandroid.Model.Status
import com.peldenix.swellandroid.Model.TeamChatMessage
import com.peldenix.swellandroid.Model.TeamChatMessageData
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Model.TeamElement
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.Service.DataServiceTeam
import com.peldenix.swellandroid.Service.DataServiceTeamChat
import com.peldenix.swellandroid.Service.DataServiceUser
import com.peldenix.swellandroid.Util.onlyHttps
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionStateChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Context is used to read the Pusher host and port resources and is passed to every data
 * service call.
 */
class TeamChatViewModel(private val context: Context) {

    val TAG = "TeamChatViewModel"

    /**
     * After each update this holds the same ArrayList instance as allTeamChatMessageList, so
     * observers receive one object that later pages change in place.
     */
    val teamChatMessageList by lazy {
        MutableLiveData<ArrayList<TeamChatMessage>>()
    }
    /**
     * Only createTeamConversation sets this, to the first message of its response.
     */
    val newTeamChatMessage by lazy {
        MutableLiveData<TeamChatMessage>()
    }

    /**
     * Only fetchFetchListConvesation checks this before starting a request; the other methods just
     * set and clear it.
     */
    val isLoading by lazy {
        MutableLiveData<Boolean>()
    }
    val errorMessage by lazy {
        MutableLiveData<String>()
    }
    val isSendingMessage by lazy {
        MutableLiveData<Boolean>()
    }
    /**
     * Starts as null, so the first fetch with the default empty search differs from it and
     * triggers a reset.
     */
    private var searchString: String? = null
    /**
     * Collects every page received so far; it is null until reset runs or a first page arrives.
     */
    var allTeamChatMessageList: ArrayList<TeamChatMessage>? = null
    /**
     * The most recent page response; its meta decides when paging stops and its links.next gives
     * the next URL.
     */
    var teamChatMessageData: TeamChatMessageData? = null
    private var dataServiceTeamChat: DataServiceTeamChat = DataServiceTeamChat()
    private var dataServiceUser: DataServiceUser? = null
    private lateinit var dataServiceTeam: DataServiceTeam
    private var urlRequested: ArrayList<String>? = null
    /**
     * Read once, when the view model is built.
     */
    var currentTeam: TeamElement? = CurrentUser.team.value
    private var pusher: Pusher? = null

    var allTeamUsers: ArrayList<User>? = null

    /**
     * The flags get false before any observer attaches, and the Pusher connection starts at once
     * with a listener that only logs.
     */
    init {
        isLoading.value = false
        isSendingMessage.value = false

        val options = PusherOptions()
        options.setEncrypted(true)
        options.setCluster("us2")
        options.setHost(context.getString(R.string.pusher_host))
        options.setWssPort(context.resources.getInteger(R.integer.pusher_wss_port))

        pusher = Pusher("YOUR_PUSHER_APP_KEY", options)
        pusher!!.connect(object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange) {
                Log.i(TAG, "onConnectionStateChange State changed to " + change.currentState + " from " + change.previousState)
            }

            override fun onError(message: String?, code: String?, e: java.lang.Exception?) {
                Log.e(TAG, "PUSHER onError message (" + message + ") code (" + code + ") exceptions (" + e?.localizedMessage + ')')
            }
        })
    }

    /**
     * Clearing teamChatMessageData drops the paging position, so the next fetch requests the first
     * page.
     */
    fun reset() {
        teamChatMessageList.value = ArrayList()
        allTeamChatMessageList = ArrayList()
        teamChatMessageData = null
        urlRequested = null
    }

    fun fetchFetchListConvesation(status: String = "", search: String = "", reset: Boolean = false) {
        // A call made while a request is running is dropped, not queued.
        if (isLoading.value == true) return
        // For example, searchString null and search "" differ, so the first call resets; repeating
        // the same search keeps appending pages.
        if (reset || (searchString != search)) {
            isLoading.value = true
            searchString = search
            reset()
        }
        // For example, currentPage 3 and lastPage 3 stops here with an error message; after a
        // reset there is no meta, so the check is skipped.
        teamChatMessageData?.meta?.let { meta ->
            if (meta.currentPage == meta.lastPage) {
                errorMessage.value = "No more messages"
                return
            }
        }
        val isOpen = status == Status.Open.toString()

        isLoading.value = true
        // An empty URL makes the service request the first page; otherwise the next link is used
        // after passing through onlyHttps.
        var urlNext: String = ""
        if (teamChatMessageData?.links?.next != null) {
            urlNext = teamChatMessageData?.links?.next?.onlyHttps ?: ""
        }
        dataServiceTeamChat.requestFetchListConvesation(search, status, urlNext, context) { teamChatMessageData, message ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    urlRequested?.add(urlNext)
                    if (message != null) {
                        // On failure the unchanged list is republished along with the error text.
                        teamChatMessageList.value = allTeamChatMessageList
                        errorMessage.value = message
                        Log.e(TAG, "⚠️ " + message)
                        return@withContext
                    }

                    // A response without data changes neither the list nor the paging state.
                    teamChatMessageData?.data?.let { connectionsList ->
                            this@TeamChatViewModel.teamChatMessageData = teamChatMessageData
                            // If the list is null, the safe call yields null, so a new list is
                            // built from this page; otherwise the page is appended after the
                            // earlier ones.
                            if (allTeamChatMessageList?.addAll(ArrayList(connectionsList)) == null) {
                                allTeamChatMessageList = ArrayList(connectionsList)
                            }
                            teamChatMessageList.value = allTeamChatMessageList

                    }
                }
            }
        }
    }

    /**
     * Only failures are reported; isLoading is cleared here even though this method does not set
     * it.
     */
    fun setReadConvesation(team_conversation_id: Long) {

        dataServiceTeamChat.requestReadConvesation(team_conversation_id, context) { _, error ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    if (error != null) {
                        teamChatMessageList.value = allTeamChatMessageList
                        errorMessage.value = error
                        Log.e(TAG, "⚠️ " + error)
                    }

                }
            }
        }

    }

    /**
     * There is no isLoading guard and no reset here, so the paging state and list are shared with
     * fetchFetchListConvesation; switching conversations needs reset first.
     */
    fun fetchFetchListConvesationMessage(team_conversation_id: Long) {

        teamChatMessageData?.meta?.let { meta ->
            if (meta.currentPage == meta.lastPage) {
                Log.e("Error", "No More Pages")
                errorMessage.value = "No more messages"
                return
            }
        }



        isLoading.value = true
        var urlNext: String = ""
        if (teamChatMessageData?.links?.next != null) {
            teamChatMessageData?.links?.let {
                urlNext = it.next?.onlyHttps ?: ""
            }
        }
        dataServiceTeamChat.requestFetchConvesationMessages(team_conversation_id, urlNext, context) { teamChatMessageData, message ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    urlRequested?.add(urlNext)
                    if (message != null) {
                        teamChatMessageList.value = allTeamChatMessageList
                        errorMessage.value = message
                        Log.e(TAG, "⚠️ " + message)
                        return@withContext
                    }
                    teamChatMessageData?.data?.let { connectionsList ->
                        this@TeamChatViewModel.teamChatMessageData = teamChatMessageData
                        if (allTeamChatMessageList?.addAll(ArrayList(connectionsList)) == null) {
                            allTeamChatMessageList = ArrayList(connectionsList)
                        }
                        teamChatMessageList.value = allTeamChatMessageList

                    }
                }
            }
        }
    }

    /**
     * The cast requires the caller's list to be mutable at runtime, and the request is only made
     * when CurrentUser.user is non-null.
     */
    fun createTeamConversation(users: List<User>, teamChatName: String?) {

        isLoading.value = true
        CurrentUser.user?.let {
            // The current user is added to the given list itself, not to a copy
            val usersList = users as MutableList<User>
            usersList.add(it)

            dataServiceTeamChat.createTeamConversation(usersList, teamChatName, context) { teamChatMessageData, message ->
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        isLoading.value = false

                        if (message != null) {
                            errorMessage.value = message
                            return@withContext
                        }
                        // Of the returned messages, only the first is published, and an empty list
                        // publishes nothing.
                        teamChatMessageData?.data?.let { messages ->

                            messages.firstOrNull()?.let { lastMessage ->
                                newTeamChatMessage.value = lastMessage
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * completion is called once, on the main thread, after isLoading is cleared and any error text
     * is posted.
     */
    fun sendTeamChatMessage(message: String, teamConversationID: Long, file: FileUpload? = null, completion: (sent: Boolean) -> Unit) {
        isLoading.value = true


        dataServiceTeamChat.requestSend(message, teamConversationID, context, file) { teamChatMessage, err ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    err?.let {
                        errorMessage.value = err
                    }
                    // A returned message is put first, the bottom of the reversed chat. Without
                    // one, completion gets false even when no error text arrived.
                    teamChatMessage?.let {
                        allTeamChatMessageList?.add(0, it)
                        teamChatMessageList.value = allTeamChatMessageList
                        completion(true)
                    } ?: completion(false)

                }
            }
        }
    }

    /**
     * Closes the realtime connection that init opened. The screen that built this view model calls
     * it when it is destroyed.
     */
    fun disconnect() {
        // Does nothing when no Pusher client exists.
        pusher?.disconnect()
    }
}
