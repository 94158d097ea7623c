/*
 * Keeps an inbox list and an open conversation in LiveData. Pages are loaded through
 * DataServiceMessage, and live updates arrive over a Pusher connection opened in init. Paging
 * state lives in messageData (the last page's meta and links), allMessages (the loaded list) and
 * urlRequested; reset clears it, and fetchMessages calls reset whenever its filters change. Each
 * contact's channel is subscribed once through setContact, and its events go to parseDataSocket,
 * which drops ids already in receivedMessageIds and applies the rest off the main thread. Service
 * callbacks switch to Dispatchers.Main before they set any LiveData value.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.FileUpload
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.Model.MessageData
import com.peldenix.swellandroid.Model.MessageSocket
import com.peldenix.swellandroid.Model.MessageType
import com.peldenix.swellandroid.Model.MessagesUnreadCount
import com.peldenix.swellandroid.Model.Status
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Service.DataServiceMessage
import com.peldenix.swellandroid.Service.DataServiceMessageChat
import com.peldenix.swellandroid.Service.DataServiceUser
import com.peldenix.swellandroid.Util.onlyHttps
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionStateChange

import java.io.UnsupportedEncodingException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class MessageViewModel(context: Context) {
    internal val TAG = "MessageViewModel"

    /**
     * This is a lenient decoder that skips keys MessageSocket does not declare, so extra fields in
     * a socket payload do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * This flag is true while the inbox is shown. observeList subscribes channels only then, and
     * parseDataSocket marks messages read only while it is false. init starts it false and
     * fetchMessagesBy clears it.
     */
    internal val flagObserveChatWebSocket: MutableLiveData<Boolean> by lazy(FlagObserveChatWebSocketLiveData)

    val messages: MutableLiveData<ArrayList<Message>> by lazy(MessagesLiveData)
    val assignedUsers: MutableLiveData<ArrayList<User>> by lazy {
        MutableLiveData<ArrayList<User>>().apply {
            value = ArrayList()
        }
    }
    val messagesUnreadCount: MutableLiveData<MessagesUnreadCount> by lazy(MessagesUnreadCountLiveData)
    val isLoading: MutableLiveData<Boolean> by lazy(IsLoadingLiveData)
    val isFinished: MutableLiveData<Boolean> by lazy(IsFinishedLiveData)
    val receivedSocketMessage: MutableLiveData<Boolean> by lazy(ReceivedSocketMessageFactory)
    val errorMessage: MutableLiveData<String> by lazy(ErrorMessageLiveData)
    val isSendingMessage: MutableLiveData<Boolean> by lazy(IsSendingMessageLiveData)
    /**
     * Unset until the first message is sent, so its observer does not fire on opening a chat.
     */
    val newMessageSended: MutableLiveData<Boolean> by lazy(NewMessageSendedLiveData)
    val newMessageReceived: MutableLiveData<Boolean> by lazy(NewMessageReceivedLiveData)

    private var statusFilter: Status? = null
    private var searchString: String? = null
    private var dataServiceMessage: DataServiceMessage
    private var dataServiceUser: DataServiceUser
    private var dataServiceChat: DataServiceMessageChat
    /**
     * These are the channel names already subscribed, so setContact subscribes each contact at
     * most once. Nothing in this class removes entries.
     */
    private var arrObserveChannelName: ArrayList<String>? = null
    /**
     * These are the page URLs already requested. resetList sets the list to null, and
     * fetchMessages creates it again before its next request.
     */
    internal var urlRequested: ArrayList<String>? = null

    /*
    Pusher
    */
    private var pusher: Pusher? = null

    private var context: Context

    /**
     * This is the last page response. Its meta shows whether the last page has been reached, and
     * links.next gives the URL of the next page.
     */
    var messageData: MessageData? = null

    /**
     * While this is null, no list is loaded, and appendMessageOnAllMessages and
     * appendMessageOnChat do nothing.
     */
    var allMessages: ArrayList<Message>? = null
    internal var receivedMessageIds: ArrayList<Long>? = null

    init {
        // reset can run first because it only touches the lazily built messages LiveData and the
        // paging fields, none of which need the services assigned below.
        this.reset()

        this.flagObserveChatWebSocket.value = false
        this.isFinished.value = false
        this.receivedSocketMessage.value = false
        dataServiceMessage = DataServiceMessage()
        dataServiceUser = DataServiceUser(context)
        dataServiceChat = DataServiceMessageChat()
        this.isLoading.value = false
        this.isSendingMessage.value = false
        arrObserveChannelName = ArrayList()
        urlRequested = ArrayList()

        // These options turn on an encrypted connection and set cluster us2. The host and WSS port
        // come from app resources.
        val options = PusherOptions().apply {
            this.setEncrypted(true)
            this.setCluster("us2")
            this.setHost(context.getString(R.string.pusher_host))
            this.setWssPort(context.resources.getInteger(R.integer.pusher_wss_port))
        }

        pusher = Pusher("YOUR_PUSHER_APP_KEY", options)
        // The connection starts during construction. The listener only logs state changes and
        // errors, so a failed connection shows up only in the log.
        pusher!!.connect(object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange) {
                Log.i(
                    TAG, "onConnectionStateChange " +
                            "State changed to " + change.currentState +
                            " from " + change.previousState
                )
            }

            override fun onError(message: String?, code: String?, e: java.lang.Exception?) {
                Log.e(
                    TAG, "PUSHER onError message (" + message + ") " +
                            "code (" + code + ") exceptions (" + e?.localizedMessage + ')')
            }
        })
        // The field is assigned last; init itself reads only the constructor parameter.
        this.context = context
    }

    /**
     * This subscribes the channel of each contact on a loaded inbox page, but only while the inbox
     * flag is true. Messages with no contact or no contact id are skipped.
     */
    fun observeList(arrMessages: ArrayList<Message>) {
        if (this.flagObserveChatWebSocket.value!!) {
            arrMessages.forEach {
                it.contact?.let {
                    it.id?.let {
                        this.setContact(it)
                    }
                }
            }
        }
    }

    fun setContact(contactId: Long) {

        // For example, contact 42 gets the channel mobile.contact.42.
        val channelName = "mobile.contact.$contactId"

        if (this.arrObserveChannelName?.contains(channelName) == true) {
            Log.i("Log", "Redundant $channelName")
            return
        }

        // Received and sent events are bound to the same parser, so both kinds update the lists
        // the same way.
        this.pusher?.let { pusher: Pusher ->
            val channel: Channel = pusher.subscribe(
                channelName
            )
            channel.bind("message.received") { event: PusherEvent ->
                event.data?.let {

                    this.parseDataSocket(it)
                }

            }
            channel.bind("message.sent") { event: PusherEvent ->
                event.data?.let {

                    this.parseDataSocket(it)
                }
            }
        }
        // The name is recorded even when pusher is null, so a later call for the same contact
        // still returns early.
        this.arrObserveChannelName?.add(channelName)

    }

    /**
     * Decodes one event payload into a MessageSocket. A payload that fails to decode is caught and
     * logged, and the lists stay unchanged.
     */
    fun parseDataSocket(jsonString: String) {
        try {

            json.decodeFromString(MessageSocket.serializer(), jsonString).let { messageSocket ->
                this.receivedMessageIds?.let {
                    // Socket messages whose id was already loaded by fetchMessagesBy, or already
                    // received, are dropped. Before the first fetchMessagesBy the list is null, so
                    // no duplicate check runs.
                    if (messageSocket.message?.id in it) {
                        Log.i(TAG, "skipping duplicate Pusher message")
                        // This return leaves parseDataSocket itself, not just the inline let
                        // block.
                        return
                    }
                }
                // applySocketMessage runs in GlobalScope, which is not cancelled together with
                // this view model. Only the read marking switches to Main, because it reads a
                // LiveData value.
                GlobalScope.launch {
                    this@MessageViewModel.applySocketMessage(messageSocket)
                    withContext(Dispatchers.Main) {
                        // The open conversation (not the inbox) marks each live message read.
                        if (!flagObserveChatWebSocket.value!!) messageSocket.message?.contact?.let { contact ->
                            this@MessageViewModel.readMessagesBy(contact)
                        }
                    }
                }
            }

        } catch (arg: Exception) {
            Log.e(TAG, arg.localizedMessage.toString())
        }

    }

    /**
     * Clears both the displayed list and the paging state; resetList alone keeps messages and
     * messageData.
     */
    fun reset() {
        messages.value = ArrayList()
        messageData = null
        this.resetList()
    }

    fun resetList() {
        allMessages = null
        urlRequested = null
    }

    /**
     * Loads the next inbox page. For example, switching status from Open to null triggers reset,
     * so messageData becomes null, nextUrl is empty and the first page is requested.
     */
    @Throws(UnsupportedEncodingException::class)
    fun fetchMessages(
        mine: Boolean,
        unread: Boolean,
        status: Status?,
        search: String = "",
        reset: Boolean = false
    ) {
        // Reset cached data when asked to or when the filters change.
        if (reset || statusFilter != status || searchString != search) {
            isLoading.value = true
            searchString = search
            statusFilter = status

            reset()
        }

        messageData?.let {
            val meta = it.meta
            // On the last page no request is sent and an error is published instead; isLoading is
            // left as it was.
            if (meta != null && meta.currentPage == meta.lastPage) {
                errorMessage.value = "No more messages"
                return
            }
        }

        // Open maps to open, any other status maps to close, and no status maps to an empty
        // string.
        val statusString = if (status != null) (if (status == Status.Open) "open" else "close") else ""
        isLoading.value = true

        val nextUrl = messageData?.links?.next?.onlyHttps ?: ""

        allMessages?.let { messages ->
            urlRequested?.let { urlsRequested ->
                if (messages.isNotEmpty() && (nextUrl in urlsRequested)) {
                    isLoading.value = false
                    return
                }
            }
        }

        // reset sets urlRequested to null, so it is created again here before the request.
        if (urlRequested == null) {
            urlRequested = ArrayList()
        }
        dataServiceMessage.requestFetchMessages(
            mine,
            unread,
            statusString,
            search,
            nextUrl,
            context,
            FetchMessagesCallback(this, nextUrl)
        )
    }

    /**
     * One response can set both values: the count when it is present and the error when it is
     * present.
     */
    fun countUnreadMessages() {
        // LiveData values must be set on the main thread, so the result is posted through a
        // coroutine on Dispatchers.Main.
        dataServiceMessage.requestFetchUnreadMessages(
            context
        ) { unreadCount, error ->
            GlobalScope.launch(Dispatchers.Main) {
                if (unreadCount != null) {
                    messagesUnreadCount.value = unreadCount
                }
                if (error != null) {
                    errorMessage.value = error
                }
            }
        }
    }

    /**
     * Changes the status of a contact's messages. isLoading is cleared and completion is called on
     * the main thread.
     */
    fun alterMessagesStatus(status: Status, contact: Contact, completion: (Boolean, String?) -> Unit){

        isLoading.value = true
        dataServiceMessage.requestMessageStatus(status, contact, context) { success, error ->
            GlobalScope.launch(Dispatchers.Main) {
                isLoading.value = false
                // A null success is reported as false; a missing error stays null.
                completion(success == true, error)
            }
        }
    }

    fun removeMessageFromList(idMessage: Long){
        // Only the first message with this id is removed, and then the list is republished to
        // observers.
        this.allMessages?.firstOrNull { it.id == idMessage }?.let {
            this.allMessages?.remove(it)
        }
        this.appendMessageOnChat()
    }

    /**
     * Marks a contact's messages read. Only a failure message reaches the UI, through
     * errorMessage, and a contact without an id sends no request.
     */
    fun readMessagesBy(contact: Contact) {
        contact.id?.let {
            dataServiceChat.requestReadMessage(it, context) {
                it?.let {
                    GlobalScope.launch(Dispatchers.Main) { errorMessage.value = it }
                }
            }
        }
    }

    /**
     * Loads the next page of one conversation. The contact's channel is subscribed before the
     * request, so events that arrive during the load are already delivered.
     */
    fun fetchMessagesBy(contact: Contact) {
        messageData?.let {
            val meta = it.meta
            if (meta != null && meta.currentPage == meta.lastPage) {
                return
            }
        }
        // With the flag cleared, parseDataSocket marks each live message read.
        this.flagObserveChatWebSocket.value = false
        isLoading.value = true
        var urlNext = messageData?.links?.next?.onlyHttps
        // With no next link and messages already loaded, every page has been fetched, so the
        // method stops. With no messages yet, it starts from the first page using an empty URL.
        if (urlNext == null) {
            allMessages?.let {
                if (it.isNotEmpty()) {
                    isLoading.value = false
                    return
                }
            }
            urlNext = ""
        }
        contact.id?.let {
            setContact(it)
            dataServiceMessage.requestFetchMessagesFrom(it, urlNext, context, FetchMessagesByCallback(this))
        } ?: run {
            isLoading.value = false
        }

    }

    /**
     * Drops the temporary messages that send creates with id -1 and keeps ids above zero. A
     * message with a null id makes the !! throw.
     */
    fun removeTempMessageOnAllMessages() {
        allMessages?.let {
            allMessages = ArrayList(
                it.filter {
                    it.id!! > 0
                }
            )
        }
    }

    /**
     * Builds a new list with the message in front. For example, ids [5, 4] plus a temporary -1
     * give [-1, 5, 4].
     */
    fun appendMessageOnAllMessages(message: Message) {
        allMessages?.let { arrMessage ->
            allMessages = ArrayList()
            allMessages?.add(message)
            allMessages?.addAll(arrMessage)
        }
    }

    /**
     * Publishes a copy, so observers get a new list instance rather than the one this class keeps
     * changing.
     */
    fun appendMessageOnChat() {
        allMessages?.let {
            this.messages.value = ArrayList(it)
        }
    }

    fun send(
        message: String?,
        contact: Contact,
        facebookPage: Long?,
        file: FileUpload?,
        fileUri: Uri?,
        context: Context,
        completion: (Message?, String?) -> Unit
    ) {
        isSendingMessage.value = true

        // With a file, the displayed content becomes the file URI (or an empty string) and the
        // type becomes image. The request below still receives the original message and file.
        var content = message
        var type = "text"
        file?.let {
            type = "image"
            content = fileUri?.toString() ?: ""
        }
        // Show a temporary message (id -1) until the server confirms it.
        if (facebookPage == null) {
            // When a facebookPage is given, no temporary message is shown.
            this.appendMessageOnAllMessages(
                Message(
                    id = -1,
                    text = content,
                    messageType = MessageType.From.value,
                    mediaType = type
                )
            )
            this.appendMessageOnChat()
        }

        dataServiceChat.requestSend(message, contact, facebookPage, file, context, SendMessageCallback(this, facebookPage, completion))
    }

    /**
     * Success is true only when the response's success field is the string true, so a null
     * response counts as failure. Any error is also published to errorMessage.
     */
    fun assignUsers(contactId: Long, users: List<User>, completion: (Boolean) -> Unit) {
        isLoading.value = true
        dataServiceMessage.assignUsers(contactId, users, context) { success, error ->
            GlobalScope.launch(Dispatchers.Main) {
                isLoading.value = false
                if (error != null) {
                    errorMessage.value = error
                }
                completion(success?.success == "true")
            }
        }
    }

    /**
     * isLoading is cleared later in performDelete, once the delete result arrives.
     */
    fun deleteMessage(contactId: Long, completion: (Boolean) -> Unit) {
        isLoading.value = true
        dataServiceMessage.deleteMessage(contactId, context, DeleteMessageCallback(this, completion))
    }

    /**
     * Publishes a delete result on the main thread (DeleteMessageCallback runs it from a coroutine).
     */
    internal suspend fun performDelete(completion: (Boolean) -> Any, error: String?, success: Boolean) {
        withContext(Dispatchers.Main) {
            isLoading.value = false
            error?.let { errorMessage.value = it }
            completion(success)
        }
    }

    /**
     * Closes the realtime connection that init opened. The screen that built this view model calls
     * it when it is destroyed.
     */
    fun disconnect() {
        pusher?.disconnect()
    }
}
