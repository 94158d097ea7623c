package com.peldenix.swellandroid.ui.messages

import android.graphics.PorterDuff
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.formatDate
import com.mikhaellopez.circularimageview.CircularImageView

/*
 * MessageAdapter.kt
 *
 * Displays a list of messages in a recycler view with details such as read state, attachments,
 * assigned users and locations.
 */
class MessageAdapter (private val messages: Array<Message>): RecyclerView.Adapter<MessageAdapter.MyViewMessage>() {

    var onItemClick : ((Message) -> Unit)? = null
    var onItemSwipe: ((Message) -> Unit)? = null

    class MyViewMessage(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewMessage {
        val rowView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_message, parent, false)
                    as ConstraintLayout

        return MyViewMessage(rowView)
    }

    override fun onBindViewHolder(holder: MyViewMessage, position: Int) {
        val rowView = holder.rowView

        // Rows are recycled, so every field is reset to its default before binding; otherwise a
        // previous message's text, avatars or badges would remain visible.
        rowView.findViewById<TextView>(R.id.lblMessage).text = "(empty message)"
        rowView.findViewById<TextView>(R.id.lblUsername).text = "no name"
        rowView.findViewById<TextView>(R.id.lblReceivedAt).text = ""

        rowView.findViewById<CircularImageView>(R.id.imgUser1).visibility = View.GONE
        rowView.findViewById<CircularImageView>(R.id.imgUser2).visibility = View.GONE
        rowView.findViewById<CircularImageView>(R.id.imgUser3).visibility = View.GONE
        rowView.findViewById<TextView>(R.id.lblUserCount).visibility = View.GONE
        rowView.findViewById<TextView>(R.id.lblLocation).visibility = View.GONE
        rowView.findViewById<TextView>(R.id.lblLocationCount).visibility = View.GONE
        rowView.findViewById<TextView>(R.id.lblMessageCountUnread).visibility = View.GONE

        val message = messages[position]
        val receivedAt = message.dateSent
        val messageText = message.text
        if(receivedAt != null){
            rowView.findViewById<TextView>(R.id.lblReceivedAt).text = receivedAt.formatDate
        }
        // Text is shown only for non-blank "text" messages; any other media type shows the
        // attachment label. If either value is null, the "(empty message)" placeholder stays.
        if((messageText != null) && (message.mediaType != null)){
            if(message.mediaType == "text"){
                if(messageText.trim().isNotEmpty()){
                    rowView.findViewById<TextView>(R.id.lblMessage).text = messageText
                }
            } else {
                rowView.findViewById<TextView>(R.id.lblMessage).text = "Attachment \uD83D\uDCCE"
            }
        }
        // The unread badge appears only for a positive count, so zero or null leaves it hidden.
        if((message.unreadCount != null) && (message.unreadCount!! > 0L)){
            rowView.findViewById<TextView>(R.id.lblMessageCountUnread).visibility = View.VISIBLE
            rowView.findViewById<TextView>(R.id.lblMessageCountUnread).text = message.unreadCount.toString()
        }
        if((message.contact != null) && (message.contact!!.name != null)){
            rowView.findViewById<TextView>(R.id.lblUsername).text = message.contact!!.name
        }
        // Indexing past the end of the list throws and is caught, so avatar slots with no matching
        // user stay hidden.
        if((message.assignedUsers != null)){
            try {
                val user = message.assignedUsers!![0]
                if(user != null){
                    rowView.findViewById<CircularImageView>(R.id.imgUser1).visibility = View.VISIBLE
                    Glide.with(rowView).load(user.photoURL).into(rowView.findViewById<CircularImageView>(R.id.imgUser1))
                }
            } catch (e: Exception){}
            try {
                val user = message.assignedUsers!![1]
                if(user != null){
                    rowView.findViewById<CircularImageView>(R.id.imgUser2).visibility = View.VISIBLE
                    Glide.with(rowView).load(user.photoURL).into(rowView.findViewById<CircularImageView>(R.id.imgUser2))
                }
            } catch (e: Exception){}
            try {
                val user = message.assignedUsers!![2]
                if(user != null){
                    rowView.findViewById<CircularImageView>(R.id.imgUser3).visibility = View.VISIBLE
                    Glide.with(rowView).load(user.photoURL).into(rowView.findViewById<CircularImageView>(R.id.imgUser3))
                }
            } catch (e: Exception){}
            // A fourth user means more than three are assigned. The badge counts those without an
            // avatar, e.g. five users give "+2".
            try{
                val user = message.assignedUsers!![3]
                if(user != null){
                    val count = message.assignedUsers!!.size-3
                    rowView.findViewById<TextView>(R.id.lblUserCount).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.lblUserCount).text = "+${count}"
                }
            } catch (e: Exception){}
        }
        if(message.contact != null){
            if(message.contact!!.locations != null){
                // Only the first location's name is shown, and only when it is non-null. The badge
                // counts the rest, e.g. three locations give "+2".
                if(message.contact!!.locations!!.size > 0){
                    message.contact!!.locations!!.first().name?.let {
                        rowView.findViewById<TextView>(R.id.lblLocation).visibility = View.VISIBLE
                        rowView.findViewById<TextView>(R.id.lblLocation).text = it
                    }
                    if(message.contact!!.locations!!.size > 1){
                        val count = message.contact!!.locations!!.size-1
                        rowView.findViewById<TextView>(R.id.lblLocationCount).visibility = View.VISIBLE
                        rowView.findViewById<TextView>(R.id.lblLocationCount).text = "+${count}"
                    }
                }
            }
        }
        // For types other than "from" this copies lblUsername. It must run after the contact name
        // is set, or it reads "no name".
        if(message.messageType != null){
            val stringOfSentBy = "sent by: " + when(message.messageType){
                "from" -> "you"
                else -> {
                    rowView.findViewById<TextView>(R.id.lblUsername).text
                }
            }
            rowView.findViewById<TextView>(R.id.lblSentBy).text = stringOfSentBy
        } else rowView.findViewById<TextView>(R.id.lblSentBy).text = ""
        // A null read state leaves the logo tint as the recycled view last had it.
        if(message.read != null){
            val colorCode = when(message.read){
                true -> R.color.colorOverlayBlack
                else -> R.color.colorBaseSwell
            }
            rowView.findViewById<ImageView>(R.id.imgLogo).setColorFilter(
                ContextCompat.getColor(rowView.context, colorCode),
                PorterDuff.Mode.MULTIPLY
            )
            // This depends on the unread-count step running first: an unread message with no
            // positive count still shows a badge of "1".
            if((message.read == false) && (rowView.findViewById<TextView>(R.id.lblMessageCountUnread).visibility == View.GONE)){
                rowView.findViewById<TextView>(R.id.lblMessageCountUnread).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.lblMessageCountUnread).text = "1"
            }
        }

        // implement the clickEvent listener for this row
        rowView.setOnClickListener(object: View.OnClickListener {
            // The position is captured when the row is bound, so the click resolves the message at
            // that bind-time index.
            override fun onClick(v: View?) {
                try{
                    // A tap is a click; the swipe callback serves only where no click one is set.
                    onItemClick?.invoke(messages[position]) ?: onItemSwipe?.invoke(messages[position])
                } catch (e: Exception){
                    Log.e("Error", e.localizedMessage.toString())
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun getItemId(position: Int): Long {
        // Every message needs a non-null id; a null id throws here.
        return messages[position].id!!
    }

    /**
     * If no message has this id, the `!!` throws, the error is logged, and an empty Message() is
     * returned instead.
     */
    fun getMessgeByItemId(idMessage: Long): Message{
        var messgeResult = Message()
        try{
            messgeResult = messages.firstOrNull { t -> t.id == idMessage }!!
        } catch (e: Exception){
            Log.e("Error", e.localizedMessage.toString())
        }
        return messgeResult
    }
}
