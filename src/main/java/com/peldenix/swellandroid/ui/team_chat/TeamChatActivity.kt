/*
 * Runs one team conversation screen: it reads the chosen conversation from TeamChatParam.instance,
 * fills the header for either a group or a one-to-one chat, and shows the message list that
 * TeamChatViewModel publishes. The observers set up in onCreate rebuild the message adapter on
 * each list update, and a scroll listener asks for more messages through loadMessages when the far
 * end of the list is reached. teamConversationID is copied from the parameter once and then drives
 * loading, marking as read and sending. Attachments come from camera, gallery or file pickers and
 * return through onActivityResult, where they are read into bytes and sent as a FileUpload.
 * Leaving the screen clears TeamChatParam, and onDestroy disconnects the view model.
 */
package com.peldenix.swellandroid.ui.team_chat

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.peldenix.swellandroid.Model.FileUpload
import com.peldenix.swellandroid.Model.TeamChatMessage
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.ViewModel.TeamChatViewModel
import com.peldenix.swellandroid.ui.util.DefaultActivity
import com.mikhaellopez.circularimageview.CircularImageView

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Screen state is split between views found by id on each use and the few fields below, which the
 * observers and click handlers share.
 */
class TeamChatActivity : DefaultActivity() {

    /**
     * Picks which action sheet buttons showMenu shows: ATACHMENT shows all three attachment
     * buttons, CHAT shows the sheet with none.
     */
    enum class Option {
        CHAT,
        ATACHMENT
    }

    private lateinit var viewModel: TeamChatViewModel
    private lateinit var messageAdapter: TeamChatMessageChatAdapter
    private lateinit var viewManagerMessages: LinearLayoutManager
    private lateinit var viewManagerSelectedUsers: LinearLayoutManager
    private lateinit var adapterSelectedUsers: TeamChatUsersAdapter
    /**
     * Stays 0 unless a conversation parameter is present, and is passed to every fetch, read mark
     * and send.
     */
    private var teamConversationID: Long = 0
    private var TAG = "TeamChatActivity"
    private var file: FileUpload? = null

    /**
     * Adapter position to scroll to after each list update; paging sets it to the last fully
     * visible row, and sending resets it to 0.
     */
    private var lastItemShowed = 0
    companion object {
        /**
         * The gallery and file pickers both use this code, so onActivityResult handles their
         * results the same way.
         */
        private const val IMAGE_PICK_CODE = 999
        /**
         * Camera results carry a bitmap extra instead of a Uri, which onActivityResult checks
         * first.
         */
        private const val REQUEST_IMAGE_CAPTURE = 1
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        try {

            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_team_chat)

            // With reverseLayout, adapter position 0 is drawn at the bottom, so scrolling to 0
            // shows the bottom of the chat and the highest position is the top row.
            viewManagerMessages = LinearLayoutManager(this)
            viewManagerMessages.reverseLayout = true
            viewManagerMessages.stackFromEnd = true

            // Kept in a local so the list observer below can attach each new adapter to it.
            val  messageRecyclerView = findViewById<RecyclerView>(R.id.messageChatRecycleView).apply {
                layoutManager = viewManagerMessages
            }


            // The member list panel gets its adapter only for group chats.
            viewManagerSelectedUsers = LinearLayoutManager(this)
            val  viewSelectedUsers = findViewById<RecyclerView>(R.id.teamUsersRecyclerView).apply {
                layoutManager = viewManagerSelectedUsers
            }

            findViewById<TextView>(R.id.lblSourceDescription).text = ""

            findViewById<TextView>(R.id.lblContactName).text = "no name"

            // These views start hidden and are shown only when the conversation data fills them,
            // so a missing photo or a small group leaves its slot hidden.
            setVisibilityViewElements(
                arrayOf(
                    findViewById<ConstraintLayout>(R.id.viewActionSheet),
                    findViewById<ImageView>(R.id.imgSource),
                    findViewById<CircularImageView>(R.id.imgUser),
                    findViewById<CircularImageView>(R.id.imgUser1),
                    findViewById<CircularImageView>(R.id.imgUser2),
                    findViewById<CircularImageView>(R.id.imgUser3),
                    findViewById<TextView>(R.id.lblUserCount),
                    findViewById<ConstraintLayout>(R.id.viewUsers),


                    ),
                View.GONE
            )

            //viewModel
            viewModel = TeamChatViewModel(SwellContext.appContext)

            // Any error text published by the view model is shown as a short toast.
            viewModel.errorMessage.observe(this, androidx.lifecycle.Observer { msg ->

                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

            })
            // The conversation is handed over through the TeamChatParam singleton instead of the
            // intent; without it the screen shows a toast and closes.
            val teamChatMessage: TeamChatMessage? = TeamChatParam.instance.teamChatMessage
            if (teamChatMessage != null) {

                teamConversationID = teamChatMessage.teamConversationID

                // null when the conversation has no users
                val loaded = teamChatMessage.users?.apply {

                    // Group chats show up to three avatars, a "+n" counter and a member panel;
                    // one-to-one chats show only the other person.
                    if (teamChatMessage.isGroupMessage) {

                        try {

                            // Counts every user in the list, the current user included if present.
                            findViewById<TextView>(R.id.lblMembersCount).text  = "Members: " + this.size
                            // The adapter gets a copy of the users as an array, so later changes
                            // to the list are not shown.
                            adapterSelectedUsers = TeamChatUsersAdapter(this.toTypedArray())
                            // Tapping a member, like tapping the background or an avatar, opens or
                            // closes the member panel.
                            adapterSelectedUsers.onItemClick = {
                                toogleUsers()
                            }
                            adapterSelectedUsers.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.teamUsersRecyclerView).apply {
                                setHasFixedSize(true)
                                viewSelectedUsers.adapter = adapterSelectedUsers
                            }

                            findViewById<ImageView>(R.id.imgBackground).setOnClickListener {
                                toogleUsers()
                            }

                        } catch (e: Exception) {

                            // A failure in the member panel setup is only logged; the avatars and
                            // name below are still filled in.
                            e.printStackTrace()
                            Log.e("Error", e.localizedMessage)

                        }

                        this.run {
                            // Users 0, 1 and 2 fill imgUser1 to imgUser3; getOrNull leaves slots
                            // hidden when there are fewer users, and an empty photo URL also
                            // leaves its slot hidden.
                            this.getOrNull(0)?.apply {

                                photoURL?.apply {
                                    if (photoURL?.isNotEmpty() == true) {
                                        Glide.with(this@TeamChatActivity).load(photoURL).into(
                                            findViewById<CircularImageView>(
                                                R.id.imgUser1
                                            )
                                        )

                                        findViewById<CircularImageView>(R.id.imgUser1).visibility =
                                            View.VISIBLE

                                        findViewById<CircularImageView>(R.id.imgUser1).setOnClickListener {
                                            toogleUsers()
                                        }


                                    }
                                }

                            }

                            // Second avatar, same rules as the first.
                            this.getOrNull(1)?.apply {

                                photoURL?.apply {
                                    if (photoURL?.isNotEmpty() == true) {
                                        Glide.with(this@TeamChatActivity).load(photoURL).into(
                                            findViewById<CircularImageView>(
                                                R.id.imgUser2
                                            )
                                        )

                                        findViewById<CircularImageView>(R.id.imgUser2).visibility =
                                            View.VISIBLE
                                        findViewById<CircularImageView>(R.id.imgUser2).setOnClickListener {
                                            toogleUsers()
                                        }
                                    }
                                }

                            }

                            // Third avatar, same rules as the first.
                            this.getOrNull(2)?.apply {

                                photoURL?.apply {
                                    if (photoURL?.isNotEmpty() == true) {
                                        Glide.with(this@TeamChatActivity).load(photoURL).into(
                                            findViewById<CircularImageView>(
                                                R.id.imgUser3
                                            )
                                        )

                                        findViewById<CircularImageView>(R.id.imgUser3).visibility =
                                            View.VISIBLE
                                        findViewById<CircularImageView>(R.id.imgUser3).setOnClickListener {
                                            toogleUsers()
                                        }
                                    }
                                }

                            }

                            // Indexing a fourth user throws when there are three or fewer, and the
                            // empty catch then keeps the counter hidden; for 5 users it shows
                            // "+2".
                            try {
                                this[3].apply {
                                    val usersLeft = this@run.size - 3
                                    findViewById<TextView>(R.id.lblUserCount).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.lblUserCount).text = "+" + usersLeft
                                }
                            } catch (e: Exception) {

                            }

                            // A group name replaces the "no name" placeholder; without one the
                            // placeholder stays.
                            teamChatMessage.name?.apply {

                                findViewById<TextView>(R.id.lblContactName).text = this
                            }

                        }

                    } else {

                        //one to one message: the header shows the partner, not the current user
                        (this.firstOrNull { it.id != CurrentUser.user?.id } ?: this.first()).run {

                            // used to display contact name
                            this.name?.apply {

                                // The partner's name replaces the "no name" placeholder.
                                findViewById<TextView>(R.id.lblContactName).text = this

                            }

                            this.email?.apply {

                                // The email is shown under the name together with the source icon
                                // hidden earlier.
                                findViewById<TextView>(R.id.lblSourceDescription).text = this
                                findViewById<ImageView>(R.id.imgSource).visibility = View.VISIBLE

                            }

                            this.photoURL?.apply {


                                // Inside apply, photoURL still refers to the user's field, so an
                                // empty URL leaves imgUser hidden.
                                if (photoURL?.isNotEmpty() == true) {
                                    Glide.with(this@TeamChatActivity).load(photoURL).into(
                                        findViewById<CircularImageView>(
                                            R.id.imgUser
                                        )
                                    )
                                    findViewById<CircularImageView>(R.id.imgUser).visibility =
                                        View.VISIBLE
                                }

                            }

                        }

                    }
                }

                // loaded is the users list itself, so only a conversation without users closes the
                // screen.
                if (loaded == null) {
                    // onBackPressed here ends in finish(), which only schedules the close, so the
                    // observers and first loadMessages below still run.
                    Toast.makeText(this, "Problem to load this chat", Toast.LENGTH_SHORT).show()
                    onBackPressed()
                }
            } else {
                Toast.makeText(this, "Problem to load this chat", Toast.LENGTH_SHORT).show()
                onBackPressed()
            }

            // Shows the loading overlay while the view model reports a fetch in progress.
            viewModel.isLoading.observe(this, androidx.lifecycle.Observer { isLoading ->

                findViewById<View>(R.id.messagesChatContactViewLoading).visibility =
                    if (isLoading) View.VISIBLE else View.GONE

            })

            // Each published list gets a new adapter and a fresh scroll listener that keeps a
            // reference to that same list.
            viewModel.teamChatMessageList.observe(this, object: Observer<ArrayList<TeamChatMessage>>{

                override fun onChanged(list: ArrayList<TeamChatMessage>) {
                    try {

                        val currentUser = CurrentUser.user

                        // Without a signed-in user the list is ignored, since the adapter needs
                        // that user.
                        if (currentUser != null) {

                            messageAdapter = TeamChatMessageChatAdapter(list.toTypedArray(), currentUser)

                            messageAdapter.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.messageChatRecycleView).apply {
                                setHasFixedSize(true)
                                messageRecyclerView.adapter = messageAdapter
                            }

                            findViewById<RecyclerView>(R.id.messageChatRecycleView).apply {
                                // Restores the saved position so a paged load stays at the row the
                                // user reached and a sent message scrolls to the bottom (position
                                // 0).
                                scrollToPosition(lastItemShowed)
                            }

                            // Each new list replaces the paging listener of the last one.
                            findViewById<RecyclerView>(R.id.messageChatRecycleView).clearOnScrollListeners()
                            // Loads the next page only when scrolling has stopped, no fetch is
                            // running, the view can still move down and the top row (position
                            // list.size - 1) is fully visible. Example: 20 messages with row 19
                            // fully visible saves 19 and fetches; the next list scrolls back to
                            // 19.
                            findViewById<RecyclerView>(R.id.messageChatRecycleView).addOnScrollListener(object: RecyclerView.OnScrollListener() {
                                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                    super.onScrollStateChanged(recyclerView, newState)

                                    // A positive direction asks whether content remains below;
                                    // this is false at the bottom end or when all rows fit on
                                    // screen, so paging does not fire then.
                                    if (recyclerView.canScrollVertically(2)) {

                                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                            // Compared with false so a null value, before it is
                                            // first set, also blocks paging.
                                            if (viewModel.isLoading.value == false) {

                                                if (viewManagerMessages.findLastCompletelyVisibleItemPosition() == list.size -1) {
                                                    lastItemShowed = viewManagerMessages.findLastCompletelyVisibleItemPosition()
                                                    loadMessages()
                                                }
                                            }

                                        }
                                    }
                                }

                            })

                        }

                    } catch (e: Exception) {

                        e.printStackTrace()
                        Log.e("Error", e.localizedMessage)

                    }

                }

            })

            // Sets a starting value so the paging check above, which needs false, can pass before
            // the first fetch reports.
            viewModel.isLoading.value = false


            // Marks the conversation as read before leaving.
            findViewById<ImageView>(R.id.btnClose).setOnClickListener {

                viewModel.setReadConvesation(teamConversationID)
                onBackPressed()
            }

            findViewById<EditText>(R.id.txtMessage)?.apply {

                // On gaining or losing focus the list scrolls to the bottom after a short delay.
                this.setOnFocusChangeListener { v, hasFocus ->

                    scroolToLastMessage()

                }

            }

            // Clears the TeamChatParam singleton before opening the attachment sheet;
            // teamConversationID was already copied, so sending still works.
            findViewById<ImageView>(R.id.btnOptions).setOnClickListener {

                resetParam()
                showMenu(Option.ATACHMENT)

            }

            // Closes the sheet, then starts the camera; if no camera app exists the tap does
            // nothing.
            findViewById<Button>(R.id.btnPhoto).setOnClickListener {
                findViewById<Button>(R.id.btnCancel).performClick()
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                try {
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
                } catch (e: ActivityNotFoundException) {
                    // no camera app available
                }
            }

            findViewById<Button>(R.id.btnPhotoGalery).setOnClickListener {
                findViewById<Button>(R.id.btnCancel).performClick()
                val intent = Intent(Intent.ACTION_PICK).apply {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*", "image/*"))
                }

                startActivityForResult(intent, IMAGE_PICK_CODE)
            }

            findViewById<Button>(R.id.btnFiles).setOnClickListener {
                findViewById<Button>(R.id.btnCancel).performClick()
                // Only PDF documents are offered here, but the result is handled exactly like a
                // gallery pick.
                val intent = Intent(Intent.ACTION_PICK).apply {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf"))
                }

                startActivityForResult(intent, IMAGE_PICK_CODE)
            }

            // Every attachment button calls this through performClick to close the sheet first.
            findViewById<Button>(R.id.btnCancel).setOnClickListener {

                findViewById<ConstraintLayout>(R.id.viewActionSheet).visibility = View.GONE

            }

            // Tapping outside the buttons, on the sheet background, also dismisses it.
            findViewById<ConstraintLayout>(R.id.viewActionSheet).setOnClickListener {

                findViewById<Button>(R.id.btnCancel).performClick()

            }

            findViewById<ImageView>(R.id.btnSendMessage).setOnClickListener {

                sendMessage()

            }

            // CHAT has no buttons, so this shows the sheet empty until it is dismissed.
            findViewById<Button>(R.id.btnOptionsChat).setOnClickListener {

                showMenu(Option.CHAT)
            }

            // First fetch; later fetches come from paging, and each also marks the conversation
            // read.
            loadMessages()


        } catch (e: Exception) {

            // Any setup failure leaves the screen open with an error toast instead of crashing.
            Toast.makeText(this, "Error :" + e.localizedMessage, Toast.LENGTH_SHORT).show()

        }

    }

    /**
     * onBackPressed uses this panel's visibility to decide between closing the panel and leaving
     * the screen.
     */
    fun toogleUsers() {

        findViewById<ConstraintLayout>(R.id.viewUsers).apply {


            this.visibility = if (this.visibility == View.VISIBLE) View.GONE else View.VISIBLE

        }
    }

    /**
     * Position 0 is the bottom row because the layout is reversed; the scroll runs 300 ms after
     * the call.
     */
    fun scroolToLastMessage() {
        findViewById<RecyclerView>(R.id.messageChatRecycleView).apply {
            Handler().postDelayed({
                this.scrollToPosition(0)
            }, 300)
        }
    }

    /**
     * Blocks typing, sending and attaching: the hint shows the given message and the controls are
     * greyed out.
     */
    fun disableSendMessage(message: String) {
        findViewById<EditText>(R.id.txtMessage).hint = message
        findViewById<EditText>(R.id.txtMessage).isEnabled = false
        findViewById<EditText>(R.id.txtMessage).setBackgroundColor(
            ContextCompat.getColor(
                baseContext,
                R.color.colorGraySwell
            )
        )
        findViewById<ImageView>(R.id.btnSendMessage).isEnabled = false
        findViewById<ImageView>(R.id.btnSendMessage).setColorFilter(
            ContextCompat.getColor(
                baseContext,
                R.color.colorBackgroundGray
            )
        )

        findViewById<ImageView>(R.id.btnOptions).isEnabled = false
        findViewById<ImageView>(R.id.btnOptions).setColorFilter(
            ContextCompat.getColor(
                baseContext,
                R.color.colorBackgroundGray
            )
        )
    }

    /**
     * All three attachment buttons are hidden first, so only the set chosen for the option stays
     * visible when the sheet opens.
     */
    fun showMenu(option: Option) {

        val buttons = arrayOf(
            findViewById<Button>(R.id.btnFiles), findViewById<Button>(R.id.btnPhotoGalery), findViewById<Button>(
                R.id.btnPhoto)
        )

        for (button in buttons) {

            button.visibility = View.GONE
        }

        val  buttonsToShow = when (option) {

            Option.ATACHMENT -> {

                arrayOf(
                    findViewById<Button>(R.id.btnFiles), findViewById<Button>(R.id.btnPhotoGalery), findViewById<Button>(
                        R.id.btnPhoto)
                )
            }
            Option.CHAT -> {

                arrayOf<Button>(

                )
            }
        }

        for (button in buttonsToShow){
            button.visibility = View.VISIBLE
        }



        findViewById<ConstraintLayout>(R.id.viewActionSheet)?.apply {

            this.visibility = View.VISIBLE
        }
    }


    /**
     * Sends trimmed text only when no send is running; "  hi " sends "hi", while blank text sends
     * nothing. The field is cleared at once and refilled with the text if the send reports
     * failure.
     */
    fun sendMessage() {

        val conversationID = teamConversationID

        val text = findViewById<EditText>(R.id.txtMessage).text.toString().trim()

        if (viewModel.isSendingMessage.value == false && text.isNotEmpty()) {

            findViewById<EditText>(R.id.txtMessage).apply {
                this.setText("")
            }

            this.apply {

                // Makes the next list update scroll to position 0, the bottom, where the new
                // message is expected.
                lastItemShowed = 0

                viewModel.sendTeamChatMessage(text, conversationID) { success ->

                    if (!success) {
                        findViewById<EditText>(R.id.txtMessage).apply {
                            this.setText(text)
                        }
                    }
                }

            }

        }
    }


    /**
     * Drops the shared conversation parameter; called on leaving and before opening the attachment
     * sheet.
     */
    fun resetParam() {
        TeamChatParam.instance.destroy()
    }

    /**
     * Each fetch, initial or paged, also marks the conversation read.
     */
    fun loadMessages() {
        viewModel.fetchFetchListConvesationMessage(teamConversationID)
        viewModel.setReadConvesation(teamConversationID)
    }

    /**
     * The first back press closes an open member panel; only a back press with the panel closed
     * clears the parameter and finishes with the navigation animations.
     */
    override fun onBackPressed() {

        if (findViewById<ConstraintLayout>(R.id.viewUsers).visibility == View.VISIBLE) {
            toogleUsers()
        } else {
            resetParam()
            finish()
            overridePendingTransition(
                R.anim.nav_default_enter_anim,
                R.anim.nav_default_exit_anim
            )
        }

    }

    /**
     * Only successful results for the two request codes are handled; anything else goes straight
     * to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && (requestCode == IMAGE_PICK_CODE || requestCode == REQUEST_IMAGE_CAPTURE)) {

            var fileUri: Uri? = null

            // The camera returns its picture as a Bitmap in the "data" extra, while the pickers
            // return a content Uri in data.
            val imageBitmap = data?.extras?.get("data")

            if (imageBitmap != null) {

                val bitmap = imageBitmap as Bitmap
                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos)

                // Saves the bitmap to the media store and uses the returned content Uri, so camera
                // and picker results share the upload path below.
                val path = MediaStore.Images.Media.insertImage(
                    SwellContext.appContext.getContentResolver(),
                    bitmap,
                    "Title",
                    null
                )

                fileUri = Uri.parse(path)

            } else {

                data?.data?.apply {
                    fileUri = this
                }

            }

            // Reads the whole file into memory; if the stream cannot be opened nothing is sent.
            fileUri?.apply {

                this.let {
                    contentResolver.openInputStream(it)
                }
                    ?.let { inputStream ->
                        fun InputStream.toByteArrayAlternative(): ByteArray {
                            // Wraps the stream in a buffer unless it already has one, and use
                            // closes it after reading.
                            @Suppress("NAME_SHADOWING") val inputStream =
                                if (this is BufferedInputStream) this else BufferedInputStream(this)
                            return inputStream.use {
                                it.readBytes()
                            }
                        }

                        // inputSteam will be closed in the toByteArrayAlternative() method
                        val byteArray = inputStream.toByteArrayAlternative()
                        // The display name comes from the document metadata; with no name the
                        // upload is skipped.
                        DocumentFile.fromSingleUri(this@TeamChatActivity, this)?.apply {

                            val fileName = this.name ?: return@apply

                            // When the resolver reports no type, toString on the null value gives
                            // the text "null" as the type.
                            file = FileUpload(
                                byteArray,
                                fileName,
                                contentResolver.getType(fileUri!!).toString()
                            )
                            // Sends the file with empty text; the result callback is ignored, so a
                            // failed upload only shows whatever errorMessage publishes.
                            viewModel.sendTeamChatMessage("", teamConversationID, file) { }

                        }
                    }


            }
        }

        // Called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data)


    }

    override fun onDestroy() {
        // onCreate catches its own failures, so viewModel may never be set; the check avoids
        // reading an unset lateinit.
        if (::viewModel.isInitialized) viewModel.disconnect()
        super.onDestroy()
    }
}
