/*
 * Shows one contact's conversation and lets the user send text, camera photos, gallery media or
 * PDFs, apply text or sequence templates, assign team users and archive or reopen the chat. The
 * chat comes from the shared MessageChatParam singleton, not from the intent. onCreate fills the
 * header, wires every button, observes the MessageViewModel and SequenceViewModel LiveData and
 * fetches the messages last. Other screens leave a template, template type, selected users or
 * location in MessageChatParam.instance and FilterForm.instance, and onResume reads them back to
 * assign users, fill the text field or send a sequence. resetParam clears the template state once
 * it is used or dropped, and attachments return through onActivityResult and are sent as a
 * FileUpload.
 */
package com.peldenix.swellandroid.ui.messages

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.FileUpload
import com.peldenix.swellandroid.Model.SequencePostData
import com.peldenix.swellandroid.Model.Status
import com.peldenix.swellandroid.Model.TemplateType
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.ViewModel.MessageViewModel
import com.peldenix.swellandroid.ViewModel.SequenceViewModel
import com.peldenix.swellandroid.ui.filter.FilterForm
import com.peldenix.swellandroid.ui.location.LocationActivity
import com.peldenix.swellandroid.ui.location.LocationAdapter
import com.peldenix.swellandroid.ui.team.TeamUsersActivity
import com.peldenix.swellandroid.ui.templates.TemplatesActivity
import com.peldenix.swellandroid.ui.util.DefaultActivity

class MessageChatContactActivity : DefaultActivity() {

    private var TAG = "MessageChatContactActivity"

    /**
     * Each view is looked up on first access, so none may be touched before setContentView runs in
     * onCreate.
     */
    private val lblSourceDescription by lazy { findViewById<TextView>(R.id.lblSourceDescription) }
    private val lblContactName by lazy { findViewById<TextView>(R.id.lblContactName) }
    private val imgUser1 by lazy { findViewById<ImageView>(R.id.imgUser1) }
    private val imgUser2 by lazy { findViewById<ImageView>(R.id.imgUser2) }
    private val imgUser3 by lazy { findViewById<ImageView>(R.id.imgUser3) }
    private val lblUserCount by lazy { findViewById<TextView>(R.id.lblUserCount) }
    private val viewActionSheet by lazy { findViewById<ConstraintLayout>(R.id.viewActionSheet) }
    private val lblLocation by lazy { findViewById<TextView>(R.id.lblLocation) }
    private val lblLocationCount by lazy { findViewById<TextView>(R.id.lblLocationCount) }
    private val viewLocationList by lazy { findViewById<ConstraintLayout>(R.id.viewLocationList) }
    private val locationChatRecycleView by lazy { findViewById<RecyclerView>(R.id.locationChatRecycleView) }
    private val imgSource by lazy { findViewById<ImageView>(R.id.imgSource) }
    private val messageChatRecycleView by lazy { findViewById<RecyclerView>(R.id.messageChatRecycleView) }
    private val messagesChatContactViewLoading by lazy { findViewById<View>(R.id.messagesChatContactViewLoading) }
    private val btnClose by lazy { findViewById<ImageView>(R.id.btnClose) }
    private val txtMessage by lazy { findViewById<EditText>(R.id.txtMessage) }
    private val btnOptions by lazy { findViewById<ImageView>(R.id.btnOptions) }
    private val btnTextTemplate by lazy { findViewById<Button>(R.id.btnTextTemplate) }
    private val btnSequenceTemplate by lazy { findViewById<Button>(R.id.btnSequenceTemplate) }
    private val btnCancel by lazy { findViewById<Button>(R.id.btnCancel) }
    private val btnPhoto by lazy { findViewById<Button>(R.id.btnPhoto) }
    private val btnPhotoGalery by lazy { findViewById<Button>(R.id.btnPhotoGalery) }
    private val btnFiles by lazy { findViewById<Button>(R.id.btnFiles) }
    private val btnSendMessage by lazy { findViewById<ImageView>(R.id.btnSendMessage) }
    private val btnOptionsChat by lazy { findViewById<Button>(R.id.btnOptionsChat) }
    private val btnAssignUser by lazy { findViewById<Button>(R.id.btnAssignUser) }
    private val btnArchive by lazy { findViewById<Button>(R.id.btnArchive) }


    /**
     * Created in onCreate with reverseLayout, so position 0 of the message list sits at the bottom
     * edge.
     */
    internal lateinit var viewManagerMessages: LinearLayoutManager

    internal lateinit var messageAdapter: MessageChatAdapter

    /**
     * Reset to 0 whenever a text message is sent.
     */
    internal var lastItemShowed = 0

    private lateinit var locationAdapter: LocationAdapter

    private lateinit var viewManagerLocation: LinearLayoutManager
    private lateinit var viewModelSequence: SequenceViewModel

    /**
     * Set in onCreate from the chat's message and again in onResume just before a sequence is
     * sent; every later method assumes it has been assigned.
     */
    private lateinit var contact: Contact

    /**
     * Holds the last attachment built in onActivityResult, the same object passed to
     * viewModel.send.
     */
    private var file: FileUpload? = null

    /**
     * onDestroy checks isInitialized because onCreate can return at the preferences check or throw
     * before this is assigned.
     */
    internal lateinit var viewModel: MessageViewModel

    /**
     * The whole setup runs inside one try, so an exception stops it at the failing step and only
     * shows a toast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        try {

            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_messages_chat)

            // settings holds the onboarding flag that is read near the end of onCreate.
            val settings = getPreferences(Context.MODE_PRIVATE) ?: return




            // The header starts blank and hidden; each part is shown only when the message carries
            // data for it.
            lblSourceDescription.text = ""
            lblContactName.text = ""

            imgUser1.visibility = View.GONE
            imgUser2.visibility = View.GONE
            imgUser3.visibility = View.GONE

            lblUserCount.visibility = View.GONE

            viewActionSheet.visibility = View.GONE

            lblLocation.visibility = View.GONE

            lblLocationCount.visibility = View.GONE


            viewLocationList.visibility = View.GONE




            // Both view models are created per activity instance with the application context;
            // onDestroy disconnects the message one.
            viewModel = MessageViewModel(SwellContext.appContext)

            viewModelSequence = SequenceViewModel(SwellContext.appContext)

            // Observers are bound to this activity's lifecycle, so LiveData delivers their toasts
            // only while it is at least started.
            viewModelSequence.isLoading.observe(this, {
                if (it)
                    Toast.makeText(this, "Sending Sequence", Toast.LENGTH_SHORT).show()

            })
            viewModelSequence.sequenceSent.observe(this, {
                if (it) {

                    Toast.makeText(this, "Sequence sent", Toast.LENGTH_SHORT).show()

                }
            })

            viewModelSequence.errorMessage.observe(this, {

                Toast.makeText(this, "Error: $it", Toast.LENGTH_SHORT).show()
            })

            viewModel.errorMessage.observe(this, {

                Toast.makeText(this, "Error: $it", Toast.LENGTH_SHORT).show()
            })



            viewModel.newMessageSended.observe(this, SentMessageSoundObserver)




            // A missing message or a message without a contact shows a toast and closes the
            // screen; the location list is still hidden here, so onBackPressed goes straight to
            // resetParam and finish.
            val message = MessageChatParam.instance.message

            if (message == null) {
                Toast.makeText(this, "Problem to load this chat", Toast.LENGTH_SHORT).show()
                onBackPressed()
            } else {
                val messageContact = message.contact

                if (messageContact == null) {
                    Toast.makeText(this, "Problem to load this chat", Toast.LENGTH_SHORT).show()
                    onBackPressed()
                } else {
                    contact = messageContact

                    if (message.status != null) {

                        // Sets the archive button's wording from the chat's current status.
                        setArchiveButtonLabel(message.status!!)
                    }

                    if (contact.locations != null) {

                        // The first location's name is shown; with more than one, a badge shows
                        // the rest, e.g. three locations give "+2".
                        if (contact.locations!!.size > 0) {

                            lblLocation.visibility = View.VISIBLE
                            lblLocation.text = contact.locations!!.first().name

                            if (contact.locations!!.size > 1) {
                                lblLocationCount.visibility = View.VISIBLE
                                lblLocationCount.text = "+" + (contact.locations!!.size - 1)


                                // The location list's layout manager and adapter exist only in
                                // this multi-location case, and the list is reached only through
                                // the count badge.
                                viewManagerLocation = LinearLayoutManager(this)

                                locationChatRecycleView.setLayoutManager(viewManagerLocation)

                                locationAdapter = LocationAdapter(contact.locations!!.toTypedArray(), false)

                                locationAdapter.notifyDataSetChanged()

                                locationAdapter.onItemClick = HideLocationListHandler(message, this)


                                locationChatRecycleView.adapter = locationAdapter

                                lblLocationCount.setOnClickListener(LocationListToggleListener(message, this))

                            }
                        }
                    }




                    // Seeds the shared selection with the chat's current assignees;
                    // updatePhotoAssignedUsers and onResume both read it from there.
                    MessageChatParam.instance.selectedUsers = message.assignedUsers
                    updatePhotoAssignedUsers()

                    viewModel.readMessagesBy(contact)


                    if (contact.name != null)
                        lblContactName.text = contact.name
                    else
                        lblContactName.text = "No Name"

                    lblContactName.setOnClickListener {
                        // Clicking the name only stores this message back into the shared params.
                        MessageChatParam.instance.message = message
                    }



                    val phoneNumber = contact.phoneNumber

                    // A phone number takes precedence, so the Messenger label is shown only for a
                    // contact with no phone.
                    if (phoneNumber != null) {

                        // PhoneNumberUtils.formatNumber formats the raw number for display.
                        lblSourceDescription.text = PhoneNumberUtils.formatNumber(phoneNumber)

                        imgSource.setImageResource(R.drawable.ico_phone_circle)


                        imgSource.setOnClickListener(PhoneIconClickListener(phoneNumber, message, this))


                        lblSourceDescription.setOnClickListener(PhoneNumberClickListener(phoneNumber, message, this))
                    } else if (message.facebookPage != null) {

                        lblSourceDescription.text = "facebook messenger"
                        imgSource.setImageResource(R.drawable.facebook)
                        imgSource.setColorFilter(Color.TRANSPARENT)
                    } else {
                        // The message-list observer locks sending for a contact without a phone.
                        lblSourceDescription.text = "No Phone"
                    }


                    // The message-list observer's "no phone" lock runs on each list emission, so
                    // its hint replaces this one when both apply.
                    if (contact.unsubscribed != null)
                        // A null unsubscribed flag counts as subscribed, so sending stays enabled.
                        if (contact.unsubscribed!!) {
                            disableSendMessage("You can not text unsubscribed contacts.")
                        }

                }
            }








            // Position 0 is laid out at the bottom, as a chat view expects.
            viewManagerMessages = LinearLayoutManager(this)

            viewManagerMessages.reverseLayout = true
            viewManagerMessages.stackFromEnd = true

            messageChatRecycleView.setLayoutManager(viewManagerMessages)



            viewModel.isLoading.observe(this, {
                // The loading view follows isLoading: shown while true, gone otherwise.
                messagesChatContactViewLoading.visibility = if (it) View.VISIBLE else View.GONE
            })



            viewModel.messages.observe(this, MessageListObserver(this))



            // Gives isLoading a value before the scroll listener checks it for false.
            viewModel.isLoading.value = false




            // Closing goes through onBackPressed, so an open location list is hidden first instead
            // of leaving.
            btnClose.setOnClickListener {

                onBackPressed()
            }

            txtMessage?.let {
                // Gaining focus shows the soft keyboard and switches to adjust-pan so the window
                // pans rather than resizes; losing focus hides it. Failures are only logged.
                it.setOnFocusChangeListener { view, hasFocus ->
                    try {


                        if (hasFocus) {
                            if (txtMessage.requestFocus()) {
                                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(txtMessage, InputMethodManager.SHOW_IMPLICIT)
                                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                            }
                        } else {
                            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(txtMessage.getWindowToken(), 0)
                        }
                    } catch (e: Exception) {
                        Log.i(TAG, e.localizedMessage)
                    }
                    // Also brings the newest message back into view above the keyboard.
                    ScrollOnFocusChangeListener(this).onFocusChange(view, hasFocus)
                }
            }

            btnOptions.setOnClickListener {
                // Opening the attachment sheet drops any leftover template state, so a template
                // picked from it starts fresh.
                resetParam()

                showMenu(Option.ATACHMENT)

            }

            btnTextTemplate.setOnClickListener {

                // performClick on cancel only hides the action sheet before leaving for another
                // screen.
                btnCancel.performClick()
                opentemplates(TemplateType.Default)
            }

            btnSequenceTemplate.setOnClickListener {

                btnCancel.performClick()
                opentemplates(TemplateType.Workflow)
            }

            btnPhoto.setOnClickListener {


                btnCancel.performClick()


                // The camera opens only when every listed permission is granted; otherwise
                // checkPermissions asks for them and the user must tap again. A missing camera app
                // is ignored.
                if (checkPermissions()) {

                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                    try {

                        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)

                    } catch (e: ActivityNotFoundException) {

                    }
                }


            }

            btnPhotoGalery.setOnClickListener {


                btnCancel.performClick()

                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*", "image/*"))
                startActivityForResult(intent, IMAGE_PICK_CODE)


            }

            btnFiles.setOnClickListener {

                btnCancel.performClick()

                val intent = Intent(Intent.ACTION_PICK)

                intent.type = "*/*"

                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf"))

                // Files share IMAGE_PICK_CODE with the gallery, so onActivityResult handles a PDF
                // the same way as a picked image.
                startActivityForResult(intent, IMAGE_PICK_CODE)

            }


            btnCancel.setOnClickListener {

                viewActionSheet.visibility = View.GONE

            }

            viewActionSheet.setOnClickListener(HideOnClickListener)




            // swallows clicks so they don't reach the views behind the location list
            viewLocationList.setOnClickListener {
            }


            btnSendMessage.setOnClickListener {
                sendMessage()
            }

            btnOptionsChat.setOnClickListener {


                showMenu(Option.CHAT)
            }

            btnAssignUser.setOnClickListener {

                btnCancel.performClick()
                // onResume afterwards sends whatever MessageChatParam.instance.selectedUsers holds
                // to assignUsers.
                startActivity(Intent(applicationContext, TeamUsersActivity::class.java))
                overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
            }



            // Archives an open conversation (and leaves) or reopens a closed one.
            btnArchive.setOnClickListener(ArchiveToggleClickListener(this))


            // Onboarding shows once: when the flag is false or absent, it opens after 300 ms and
            // the flag is saved as true; apply writes it asynchronously.
            if(settings.getBoolean(resources.getString(R.string.key_onboarding_messages), false) == false) {

                Handler().postDelayed({


                    startActivity(Intent(applicationContext, MessageChatOnboardingActivity::class.java))
                    overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                    val editor = settings.edit()
                    editor.putBoolean(getString(R.string.key_onboarding_messages), true)
                    editor.apply()


                }, 300)

            }



            // Messages are fetched only after the observers and layout manager are in place.
            loadMessages()

        } catch (e: Exception) {
            // Listeners after the failing step stay unattached.
            Toast.makeText(this, "Error :${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Looks the list up again with a nullable type and, if it exists, posts ScrollToTop on it 300
     * ms later.
     */
    fun scroolToLastMessage() {

        var recyclerView = findViewById<RecyclerView?>(R.id.messageChatRecycleView)



        recyclerView?.let { Handler().postDelayed(ScrollToTop(it), 300) }


    }

    /**
     * Shows the reason as the hint, disables the text field and greys the send and attachment
     * buttons; the chat options button stays usable, so archive and assign still work.
     */
    fun disableSendMessage(message: String) {

        txtMessage.hint = message
        txtMessage.setEnabled(false)
        txtMessage.setBackgroundColor(ContextCompat.getColor(baseContext, R.color.colorGraySwell))

        btnSendMessage.setEnabled(false)
        btnSendMessage.setColorFilter(ContextCompat.getColor(baseContext, R.color.colorBackgroundGray))

        btnOptions.setEnabled(false)
        btnOptions.setColorFilter(ContextCompat.getColor(baseContext, R.color.colorBackgroundGray))

    }

    /**
     * Any status other than Open, including an unknown value, labels the button "Open".
     */
    fun setArchiveButtonLabel(status: String) {

        btnArchive.text = if (status == Status.Open.value) "Archive" else "Open"

    }

    /**
     * Hides all seven action buttons, then shows the option's set: CHAT shows two, ATACHMENT five;
     * finally shows the sheet.
     */
    fun showMenu(option: Option) {

        val buttons = arrayOf(

                btnArchive,
                btnAssignUser,
                btnTextTemplate,
                btnSequenceTemplate,
                btnFiles,
                btnPhotoGalery,
                btnPhoto
        )

        buttons.forEach { it.visibility = View.GONE }

        val availableButtns = when (option) {

            Option.CHAT -> arrayOf(btnArchive, btnAssignUser)
            Option.ATACHMENT -> arrayOf(btnTextTemplate, btnSequenceTemplate, btnFiles, btnPhotoGalery, btnPhoto)
        }

        availableButtns.forEach { it.visibility = View.VISIBLE }

        viewActionSheet.visibility = View.VISIBLE

    }


    /**
     * Request codes for the camera, the picker and the location screen; checkPermissions uses its
     * own literal code 100.
     */
    companion object {

        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val IMAGE_PICK_CODE = 999
        private const val REQUEST_LOCATION = 2

    }


    /**
     * Sends only when isSendingMessage is exactly false, so a null value blocks sending.
     * Whitespace-only text is ignored, but the untrimmed text is what gets sent. An error keeps
     * the text and shows a toast; success clears the template state and the field and scrolls to
     * the newest message.
     */
    fun sendMessage() {

        if (contact != null && viewModel.isSendingMessage.value == false) {

            if (txtMessage.text.toString().trim().isNotEmpty()) {
                lastItemShowed = 0
                viewModel.send(txtMessage.text.toString(), contact, MessageChatParam.instance.message?.facebookPage, null, null, SwellContext.appContext) { message, error ->

                    if (error != null) {
                        Toast.makeText(this, "Error : $error", Toast.LENGTH_SHORT).show()
                        return@send
                    }


                    resetParam()

                    txtMessage.setText("")
                    scroolToLastMessage()
                }
            }


        }
    }


    /**
     * Called when the attachment sheet opens, after a sequence is sent, after a successful text
     * send, on leaving the screen and when the location screen returns without a location.
     */
    fun resetParam() {

        MessageChatParam.instance.template = null
        MessageChatParam.instance.templateType = null
        FilterForm.instance.destroy()
    }

    /**
     * The type is stored before launching so onResume can branch on it once a template is chosen.
     */
    fun opentemplates(templateType: TemplateType) {

        MessageChatParam.instance.templateType = templateType
        startActivity(Intent(applicationContext, TemplatesActivity::class.java))
        overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
    }

    fun loadMessages() {


        contact?.let {

            viewModel.fetchMessagesBy(contact)
        }
    }

    /**
     * Back first closes an open location list; only a second back resets the template state and
     * finishes with the pop animation.
     */
    override fun onBackPressed() {

        if (viewLocationList.visibility == View.VISIBLE) {
            viewLocationList.visibility = View.GONE
        } else {
            resetParam()
            finish()
            overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
        }
    }



    /**
     * Hides all avatars, then shows up to three from the shared selection. Each index is read in
     * its own try, so a shorter list simply leaves the later slots hidden.
     */
    fun updatePhotoAssignedUsers() {

        imgUser1.visibility = View.GONE
        imgUser2.visibility = View.GONE
        imgUser3.visibility = View.GONE

        lblUserCount.visibility = View.GONE

        val selectedUsers = MessageChatParam.instance.selectedUsers

        selectedUsers?.let {


            //user 1

            try {

                val user1 = selectedUsers[0]

                if (user1 != null) {
                    imgUser1.visibility = View.VISIBLE

                    Glide.with(this).load(user1.photoURL).into(imgUser1)
                }
            } catch (e: Exception) {

            }

            //user 2
            try {
                val user2 = selectedUsers[1]

                if (user2 != null) {
                    imgUser2.visibility = View.VISIBLE

                    Glide.with(this).load(user2.photoURL).into(imgUser2)
                }
            } catch (e: Exception) {

            }

            //user 3
            try {
                val user3 = selectedUsers[2]

                if (user3 != null) {
                    imgUser3.visibility = View.VISIBLE

                    Glide.with(this).load(user3.photoURL).into(imgUser3)

                }
            } catch (e: Exception) {

            }

            //user 4
            try {
                // A fourth user adds a badge for everyone past three: five users show three
                // avatars and "+2".
                val user4 = selectedUsers[3]

                if (user4 != null) {
                    var count = selectedUsers.size - 3
                    lblUserCount.visibility = View.VISIBLE

                    lblUserCount.text = "+$count"
                }
            } catch (e: Exception) {

            }

        }
    }

    /**
     * The location-reset check runs before the result code is checked, so a cancelled location
     * screen also clears the pending template.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Leaving the location screen without a choice drops the pending template, so the next
        // resume does not open that screen again.
        if (requestCode == REQUEST_LOCATION && FilterForm.instance.location == null) resetParam()
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IMAGE_PICK_CODE || requestCode == REQUEST_IMAGE_CAPTURE) {
                try {

                    // A camera capture without an output URI returns a thumbnail Bitmap under the
                    // "data" extra; it is stored in MediaStore to get a URI, while gallery and
                    // file picks return their URI directly.
                    var imageBitmap: Bitmap? = data?.extras?.get("data") as Bitmap?
                    var mediaUri: Uri? = null

                    if (imageBitmap != null) {
                        val path = MediaStore.Images.Media.insertImage(SwellContext.appContext.contentResolver, imageBitmap, "Swell Attachament", null)

                        mediaUri = Uri.parse(path)

                    } else {
                        mediaUri = data?.data
                    }




                    // The whole file is read into memory and the stream is closed by use. Nothing
                    // is sent when the document has no name; a MIME type the resolver cannot tell
                    // becomes the text "null" through the string template.
                    mediaUri?.let { uri ->
                        val fileContentStream = contentResolver.openInputStream(uri)?.buffered() ?: return@let

                        fileContentStream.use {

                            val data = it.readBytes()
                            val file = DocumentFile.fromSingleUri(this, uri)

                            file?.name?.let {
                                this.file = FileUpload(
                                        data,
                                        it,
                                        "${contentResolver.getType(uri)}"
                                )
                                // An upload error is shown; success clears the draft and params.
                                viewModel.send(null, contact, null, this.file, uri, SwellContext.appContext, AttachmentSentCallback(data, uri, this))

                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures are logged only; the user sees nothing.
                    e.printStackTrace()
                    Log.e(TAG, " ${e.localizedMessage}")
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }




    /**
     * Refreshes the avatars first, then pushes the current selection to the server whenever one
     * exists, including the one seeded in onCreate.
     */
    override fun onResume() {

        updatePhotoAssignedUsers()


        try {

            val selectedUsers = MessageChatParam.instance.selectedUsers

            if (selectedUsers != null) {

                contact.id?.let {
                    // Errors come through viewModel.errorMessage; success refreshes the avatars.
                    viewModel.assignUsers(it, selectedUsers, PhotoAssignedCallback(selectedUsers, this))
                }

            }


            val template = MessageChatParam.instance.template


            // A template is processed only when both template and type are set; resetParam clears
            // both.
            if (template != null && MessageChatParam.instance.templateType != null) {

                when (MessageChatParam.instance.templateType) {

                    TemplateType.Workflow -> {

                        // A sequence needs a location. The location screen is opened, and on
                        // return with a location this branch runs again with the same template.
                        if (FilterForm.instance.location == null) {
                            startActivityForResult(Intent(this, LocationActivity::class.java), REQUEST_LOCATION)
                        } else {


                            val location = FilterForm.instance.location

                            if (location != null) {
                                val message = MessageChatParam.instance.message

                                if (message != null) {
                                    val messageContact = message.contact

                                    if (messageContact != null) {
                                        contact = messageContact
                                        // Ids go through string templates, so a null id is sent as
                                        // "null". resetParam right after stops the next resume
                                        // from sending the same sequence.
                                        viewModelSequence.sendSequence(SequencePostData("${location.id}", "${template.id}", "${contact.id}"))
                                        resetParam()
                                    } else {
                                        Toast.makeText(this, "message.contact null ", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    Toast.makeText(this, "MessageChatParam.instance.message null ", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                Toast.makeText(this, "FilterForm.instance.location null ", Toast.LENGTH_SHORT).show()
                            }
                        }

                    }
                    TemplateType.Default -> {


                        var message = ""
                        // Placeholders are filled in order: location name first, then contact name
                        // and company name on the result, e.g. "Hi {{contact_name}}" with contact
                        // "Sam" becomes "Hi Sam". A missing name leaves its placeholder in place.
                        val text = template.text

                        if (text != null) {

                            // When the text needs a location and none is chosen yet, the location
                            // screen is opened and message stays empty. The field is filled on a
                            // later resume once a location is chosen.
                            if (text.contains("{{location_name}}")) {

                                if (FilterForm.instance.location == null) {
                                    startActivityForResult(Intent(this, LocationActivity::class.java), REQUEST_LOCATION)
                                } else {
                                    FilterForm.instance.location?.name?.let {
                                        message = text.replace("{{location_name}}", it)
                                    }
                                }


                            } else {
                                message = text
                            }


                            if (text.contains("{{contact_name}}")) {
                                MessageChatParam.instance.message?.contact?.name?.let {
                                    message = message.replace("{{contact_name}}", it)
                                }
                            }


                            if (text.contains("{{company_name}}")) {
                                // The company name comes from the current user's team LiveData
                                // value.
                                CurrentUser.team.value?.team?.let {
                                    message = message.replace("{{company_name}}", it)
                                }
                            }
                        }




                        txtMessage?.let {


                            // The filled text replaces the field's content, then focus and a
                            // forced soft keyboard let the user edit before sending.
                            it.setText(message)
                            (txtMessage.requestFocus())

                            var imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                            imm.toggleSoftInputFromWindow(
                                    txtMessage.applicationWindowToken,

                                    InputMethodManager.SHOW_FORCED, 0)
                        }

                    }
                    else -> {
                    }

                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, " ${e.localizedMessage}")
        }

        super.onResume()
    }


    /**
     * Selects which set of buttons showMenu shows in the action sheet.
     */
    public enum class Option {

        CHAT,
        ATACHMENT,

        }

        /**
         * Permissions checked before the camera opens.
         */
        var permissions = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

        /**
         * Collects each permission not yet granted; if any remain, requests them with code 100 and
         * returns false, otherwise returns true.
         */
        private fun checkPermissions () : Boolean {

            var permissionsTodo = arrayListOf<String>()

            permissions.forEach {
                if (ContextCompat.checkSelfPermission(this, it) !=  PackageManager.PERMISSION_GRANTED)
                    permissionsTodo.add(it)
            }

            if (permissionsTodo.isNotEmpty()) {
                ActivityCompat.requestPermissions(this,
                        permissionsTodo.toTypedArray(),

                        100)
                return false
            }
            return true

        }


    override fun onDestroy() {
        // Disconnects the message view model only if onCreate got far enough to create it.
        if (::viewModel.isInitialized) viewModel.disconnect()
        super.onDestroy()
    }
}
