/*
 * Renders a fixed array of Message objects in a RecyclerView, where each row is either an
 * appointment-request card or a chat bubble. onCreateViewHolder inflates one shared row layout,
 * and onBindViewHolder hides both sections, checks whether the message's origin parses to
 * Origin.Appointment, builds a "sent by" status string, then fills in only the matching section.
 * Appointment cards show nested horizontal lists of preferred days and times, while chat bubbles
 * pick the sent or received side from messageType and show either text or a media preview loaded
 * through Glide. Row clicks are passed to three nullable callbacks that the owner assigns.
 */
package com.peldenix.swellandroid.ui.messages

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.Model.MessageType
import com.peldenix.swellandroid.Model.Origin
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.formatDate
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Each of these properties calls findViewById on every read, so it searches the row's view tree
 * again each time rather than caching the view. Properties typed as plain View are only used to
 * toggle visibility.
 */
private val View.viewMessage get() = findViewById<View>(R.id.viewMessage)
private val View.viewAppointment get() = findViewById<View>(R.id.viewAppointment)
private val View.lblTitleType get() = findViewById<TextView>(R.id.lblTitleType)
private val View.lblType get() = findViewById<TextView>(R.id.lblType)
private val View.lblTitleDays get() = findViewById<TextView>(R.id.lblTitleDays)
private val View.recyclerViewDays get() = findViewById<RecyclerView>(R.id.recyclerViewDays)
private val View.lblTitleTime get() = findViewById<TextView>(R.id.lblTitleTime)
private val View.recyclerViewTime get() = findViewById<RecyclerView>(R.id.recyclerViewTime)
private val View.lblTitleAditionalNotes get() = findViewById<TextView>(R.id.lblTitleAditionalNotes)
private val View.lblAditionalNotes get() = findViewById<TextView>(R.id.lblAditionalNotes)
private val View.lblAppointmentSendedStatus get() = findViewById<TextView>(R.id.lblAppointmentSendedStatus)
private val View.imgAppointmentSended get() = findViewById<View>(R.id.imgAppointmentSended)
private val View.lblAppointmentStatus get() = findViewById<TextView>(R.id.lblAppointmentStatus)
private val View.lblReceived get() = findViewById<TextView>(R.id.lblReceived)
private val View.imgReceived get() = findViewById<View>(R.id.imgReceived)
private val View.imgMediaReceived get() = findViewById<ImageView>(R.id.imgMediaReceived)
private val View.btnMediaReceived get() = findViewById<Button>(R.id.btnMediaReceived)
private val View.lblReceivedStatus get() = findViewById<TextView>(R.id.lblReceivedStatus)
private val View.imgReceivedCorner get() = findViewById<View>(R.id.imgReceivedCorner)
private val View.lblSended get() = findViewById<TextView>(R.id.lblSended)
private val View.imgSended get() = findViewById<View>(R.id.imgSended)
private val View.imgMediaSended get() = findViewById<ImageView>(R.id.imgMediaSended)
private val View.btnMediaSended get() = findViewById<Button>(R.id.btnMediaSended)
private val View.lblSendedStatus get() = findViewById<TextView>(R.id.lblSendedStatus)
private val View.imgSendedCorner get() = findViewById<View>(R.id.imgSendedCorner)

/**
 * The item count and every click lookup index straight into this array, so the adapter shows
 * exactly its entries in array order.
 */
class MessageChatAdapter(private val messages: Array<Message>) :
        RecyclerView.Adapter<MessageChatAdapter.MyViewMessage>() {

    // These hold the manager and adapter of the most recently bound appointment row and are
    // reassigned on each such bind. Each nested RecyclerView keeps its own reference to them, so
    // rebinding does not disturb rows already on screen.
    private lateinit var viewManagerDays: LinearLayoutManager
    private lateinit var preferedDaysAdapter: MessageChatAppointmentPreferredAdapter
    private lateinit var viewManagerTime: LinearLayoutManager
    private lateinit var preferedTimeAdapter: MessageChatAppointmentPreferredAdapter
    // While a callback is null, that gesture is ignored. When set, it receives the message at the
    // row's bind-time position.
    var onItemClick: ((message: Message) -> Unit)? = null
    var onShareClick: ((message: Message) -> Unit)? = null
    var onLongPress: ((message: Message) -> Unit)? = null

    // Only the root is stored, and child views are looked up through the extension properties at
    // bind time.
    class MyViewMessage(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewMessage {
        /**
         * attachToRoot is false because RecyclerView attaches the row itself. The cast throws if
         * the layout's root is not a ConstraintLayout.
         */
        val rowView = LayoutInflater.from(parent.context).inflate(R.layout.row_message_contact, parent, false) as ConstraintLayout
        return MyViewMessage(rowView)
    }

    // Rows are recycled, so every view whose state depends on the message is reset or set
    // explicitly here. Otherwise a row would keep what the previous message left behind.
    override fun onBindViewHolder(holder: MyViewMessage, position: Int) {
        val rowView = holder.rowView
        val currentMessage: Message = messages[position]

        // Both sections start hidden, and exactly one is made visible below depending on
        // isAppointmentMessage.
        rowView.viewMessage.visibility = View.GONE
        rowView.viewAppointment.visibility = View.GONE
        var isAppointmentMessage = false

        // A null origin, or one that Origin.fromValue rejects with an exception, makes the row a
        // content message. The failure is reported to Crashlytics with the raw origin attached as
        // a custom key.
        currentMessage.origin?.let { currentMessageOrigin ->
            try{
                isAppointmentMessage = Origin.fromValue(currentMessageOrigin) == Origin.Appointment
            }catch (ex: Exception){
                FirebaseCrashlytics.getInstance().apply {
                    setCustomKey("origin", currentMessageOrigin)
                    log(ex.localizedMessage)
                    recordException(ex)
                }
            }
        }

        // The name has priority, and origin plus webChatName are used only when user or user.name
        // is null. If the name is present but blank, the let lambda still returns Unit, so run is
        // skipped and the text stays "sent by: unknown". Example: no name, origin "web",
        // webChatName "Ana" gives "by web (Ana)".
        var sendedByMsg: StringBuilder = StringBuilder("sent by: unknown")

        currentMessage.user?.name?.let{
            if (it.isNotBlank()) sendedByMsg = StringBuilder("sent by $it")
        }?: run {

            currentMessage.origin?.let {
                sendedByMsg = StringBuilder("by $it")
            }

            currentMessage.webChatName?.let {
                sendedByMsg.append(" ($it)")
            }

        }

        // The formatted date is appended in every case, after whichever prefix was chosen above.
        currentMessage.dateSent?.let{
            sendedByMsg.append(" ${it.formatDate}")
        }



        //Appointment
        if (isAppointmentMessage)  {

            // All optional parts of the card are hidden first and are shown again only when their
            // data is present.
            rowView.viewAppointment.visibility = View.VISIBLE
            rowView.lblTitleType.visibility = View.GONE
            rowView.lblType.visibility = View.GONE
            rowView.lblTitleDays.visibility = View.GONE
            rowView.recyclerViewDays.visibility = View.GONE
            rowView.lblTitleTime.visibility = View.GONE
            rowView.recyclerViewTime.visibility = View.GONE
            rowView.lblTitleAditionalNotes.visibility = View.GONE
            rowView.lblAditionalNotes.visibility = View.GONE

            rowView.lblAppointmentSendedStatus.visibility = View.GONE
            rowView.imgAppointmentSended.visibility = View.GONE
            rowView.lblAppointmentStatus.text = sendedByMsg

            // webChatName takes precedence over webChatGroupName. When both are null, the label
            // and its icon stay hidden.
            currentMessage.webChatName?.let{
                rowView.lblAppointmentSendedStatus.text = "Webchat: $it"
                rowView.lblAppointmentSendedStatus.visibility = View.VISIBLE
                rowView.imgAppointmentSended.visibility = View.VISIBLE
            }?: run{
                currentMessage.webChatGroupName?.let{
                    rowView.lblAppointmentSendedStatus.text = "Webchat Group: $it"
                    rowView.lblAppointmentSendedStatus.visibility = View.VISIBLE
                    rowView.imgAppointmentSended.visibility = View.VISIBLE
                }
            }


            // Both the settings and the request must be non-null. If either is missing, the card
            // shows only the status text and the webchat label.
            currentMessage.appointmentRequestSettings?.let {appointmentSettings->
                 currentMessage.appointmentRequest?.let { appointmentRequested ->

                    var userTypeText = ""
                    // true selects userSecondType and false selects userFirstType. A null
                    // selection or a blank type leaves userTypeText empty, so the type row stays
                    // hidden.
                    appointmentRequested.userTypeSelected?.let {
                        if (it && appointmentSettings.userSecondType.isNotBlank()) userTypeText = appointmentSettings.userSecondType
                        else if (!it && appointmentSettings.userFirstType.isNotBlank()) userTypeText = appointmentSettings.userFirstType
                    }

                    if (userTypeText.isNotBlank()) {
                        rowView.lblType.text = userTypeText
                        rowView.lblTitleType.visibility = View.VISIBLE
                        rowView.lblType.visibility = View.VISIBLE

                    }

                    // Notes appear only when the settings enable them and the text is not blank.
                    appointmentRequested.additionalNotes?.let {
                        if (appointmentSettings.useAdditionalNotes && it.isNotBlank()) {
                            rowView.lblAditionalNotes.text = it
                            rowView.lblTitleAditionalNotes.visibility = View.VISIBLE
                            rowView.lblAditionalNotes.visibility = View.VISIBLE
                        }
                    }

                    // A new layout manager and adapter are created on every bind. A non-null but
                    // empty list still shows the title above an empty strip.
                    appointmentRequested.preferredDays?.let {
                        // use a linear layout manager
                        viewManagerDays = LinearLayoutManager(rowView.context, RecyclerView.HORIZONTAL, false)

                        rowView.recyclerViewDays.layoutManager = viewManagerDays

                        preferedDaysAdapter = MessageChatAppointmentPreferredAdapter(it.toTypedArray())
                        preferedDaysAdapter.notifyDataSetChanged()

                        rowView.recyclerViewDays.adapter = preferedDaysAdapter
                        rowView.lblTitleDays.visibility = View.VISIBLE
                        rowView.recyclerViewDays.visibility = View.VISIBLE
                    }

                    // This mirrors the preferred-days block, using the time list and its own
                    // manager and adapter.
                    appointmentRequested.preferredTimes?.let {
                        // use a linear layout manager
                        viewManagerTime = LinearLayoutManager(rowView.context, RecyclerView.HORIZONTAL, false)

                        rowView.recyclerViewTime.layoutManager = viewManagerTime

                        preferedTimeAdapter = MessageChatAppointmentPreferredAdapter(it.toTypedArray())
                        preferedTimeAdapter.notifyDataSetChanged()

                        rowView.recyclerViewTime.adapter = preferedTimeAdapter

                        rowView.lblTitleTime.visibility = View.VISIBLE
                        rowView.recyclerViewTime.visibility = View.VISIBLE
                    }
                }
            }

        }
        else{  //Content message

            // messageType equal to From fills the received side, and To fills the sent side. Any
            // other value hides both sides inside a visible message container.
            rowView.viewMessage.visibility = View.VISIBLE
            val sendByVisibility = if (currentMessage.messageType == MessageType.From.value) View.VISIBLE else View.GONE
            val sendToVisibility = if (currentMessage.messageType == MessageType.To.value) View.VISIBLE else View.GONE

            rowView.lblReceived.visibility = sendByVisibility
            rowView.imgReceived.visibility = sendByVisibility
            rowView.imgMediaReceived.visibility = sendByVisibility
            rowView.btnMediaReceived.visibility = sendByVisibility
            rowView.lblReceivedStatus.visibility = sendByVisibility
            rowView.imgReceivedCorner.visibility = sendByVisibility

            rowView.lblSended.visibility = sendToVisibility
            rowView.imgSended.visibility = sendToVisibility
            rowView.imgMediaSended.visibility = sendToVisibility
            rowView.btnMediaSended.visibility = sendToVisibility
            // The label is reset on every bind because the text branch below may relabel this
            // button "Origin URL", and a recycled row would otherwise keep that label.
            rowView.btnMediaSended.setText(R.string.msg_share)
            rowView.lblSendedStatus.visibility = sendToVisibility
            rowView.imgSendedCorner.visibility = sendToVisibility


            // Nothing in this block runs unless both text and mediaType are non-null. For media
            // messages, text holds the location that is loaded or logged.
            currentMessage.text?.let {text->
                currentMessage.mediaType?.let {mediaType->
                    if (mediaType == "text") {

                            // Both labels are filled, but only the side made visible above is
                            // seen.
                            rowView.lblSended.text = text
                            rowView.lblReceived.text = text
                            rowView.imgMediaSended.visibility = View.GONE
                            rowView.btnMediaSended.visibility = View.GONE
                            rowView.imgMediaReceived.visibility = View.GONE
                            rowView.btnMediaReceived.visibility = View.GONE

                    } else { //Media Type PDF, Image or Video

                        rowView.lblSended.visibility = View.GONE
                        rowView.lblReceived.visibility = View.GONE
                        // The received image is chosen whenever messageType is not To, including
                        // the case where both sides are hidden.
                        val imageView: ImageView =
                                if (sendToVisibility == View.VISIBLE) rowView.imgMediaSended
                                else rowView.imgMediaReceived
                        // A recycled row drops the last message's tint and its pending image load.
                        imageView.clearColorFilter()
                        Glide.with(rowView).clear(imageView)

                        when (mediaType) {
                            "image" -> { //Image Type
                                // While loading, the placeholder is shown, and the error drawable
                                // replaces it if the load fails. RoundedCorners takes its radius
                                // of 40 in pixels.
                                Glide.with(rowView)
                                        .load(text)
                                        .fitCenter()
                                        .placeholder(R.drawable.img_placeholder)
                                        .error(R.drawable.ico_error)
                                        .apply(RequestOptions.bitmapTransform(RoundedCorners(40)))
                                        .into(imageView)
                            }
                            "video" -> { //Video Type
                                Log.i("Loading Video", "URL (${text})")
                                // The white tint applied here is cleared by clearColorFilter above
                                // when this view is reused for another message.
                                imageView.setImageResource(R.drawable.ic_play)
                                imageView.setColorFilter(ContextCompat.getColor(rowView.context, R.color.colorWhite))
                            }
                            "pdf" -> { //PDF Type
                                Log.i("Loading PDF", "URL (${text})")
                                imageView.setImageResource(R.drawable.ico_pdf)
                                imageView.requestLayout()
                            }
                            else -> { //Unexpected Type
                                // An unknown media type hides both share buttons and shows the
                                // unsupported-media icon instead.
                                rowView.btnMediaSended.visibility = View.GONE
                                rowView.btnMediaReceived.visibility = View.GONE
                                Log.e("Error", "Unexpted Media Type (${mediaType})")
                                imageView.setImageResource(R.drawable.ico_unsupported_media_type)
                            }
                        }
                    }

                    // For outgoing text messages that have a non-blank origin URL, the sent-side
                    // button appears again with a new label. Clicking it still calls onShareClick.
                    if (mediaType == "text" && currentMessage.messageType == MessageType.To.value) {
                        currentMessage.webchatOriginUrl?.let {
                            if(it.isNotBlank()) {
                                rowView.btnMediaSended.text = "Origin URL"
                                rowView.btnMediaSended.visibility = View.VISIBLE
                            }
                        }
                    }

                }
            }

          // The same status text goes to both sides, and only the visible side shows it.
          rowView.lblSendedStatus.text = sendedByMsg
          rowView.lblReceivedStatus.text = sendedByMsg
        }

        // Listeners are replaced on every bind, so each one captures this bind's position and
        // reads messages[position] when clicked.
        rowView.btnMediaReceived.setOnClickListener {
            Log.i("log", "Share CLICK ${messages[position].mediaType})")
            try {
                // An exception thrown by the callback is caught and logged, so it does not
                // propagate out of the click handler.
                onShareClick?.invoke(messages[position])
            } catch (ex: Exception) {
                Log.e("Error", ex.localizedMessage.toString())
            }
        }

        rowView.btnMediaSended.setOnClickListener {
            try {
                onShareClick?.invoke(messages[position])
            } catch (ex: Exception) {
                Log.e("Error", ex.localizedMessage.toString())
            }
        }


        rowView.setOnClickListener {
            try {
                onItemClick?.invoke(messages[position])
            } catch (ex: Exception) {
                Log.e("Error", ex.localizedMessage.toString())
            }
        }

        // Returning true consumes the long press, so the row's click listener does not also fire.
        // Unlike the other handlers, exceptions from this callback are not caught.
        rowView.setOnLongClickListener {
            onLongPress?.invoke(messages[position])
            true
        }
    }

    // The count comes straight from the array, so it stays the same for the adapter's whole
    // lifetime.
    override fun getItemCount() = messages.size


}
