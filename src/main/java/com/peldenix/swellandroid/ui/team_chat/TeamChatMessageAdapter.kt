/*
 * Binds an array of team chat conversations to RecyclerView rows, showing each row as either a
 * group layout or a one-to-one layout. The View extension properties below look up row widgets by
 * id. onBindViewHolder first resets a recycled row to default text and hidden extra avatars. It
 * then fills in the chat name, the last message, read-state styling and up to five avatars loaded
 * with Glide. A row click passes that row's message to onItemClick, which the owner assigns after
 * construction, and any exception during binding is only logged.
 */
package com.peldenix.swellandroid.ui.team_chat

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.peldenix.swellandroid.Model.TeamChatMessage
import com.peldenix.swellandroid.R
import android.widget.ImageView
import android.widget.TextView
import com.mikhaellopez.circularimageview.CircularImageView

/**
 * Each getter runs findViewById on every access and does not cache, so a widget used several times
 * in one bind is looked up each time.
 */
private val View.imgBackgroundProfile get() = findViewById<CircularImageView>(R.id.imgBackgroundProfile)
private val View.imgBackgroundProfile1 get() = findViewById<CircularImageView>(R.id.imgBackgroundProfile1)
private val View.imgBackgroundProfile2 get() = findViewById<CircularImageView>(R.id.imgBackgroundProfile2)
private val View.imgBackgroundProfile3 get() = findViewById<CircularImageView>(R.id.imgBackgroundProfile3)
private val View.imgBackgroundProfileGroup get() = findViewById<CircularImageView>(R.id.imgBackgroundProfileGroup)
private val View.imgStatusRead get() = findViewById<ImageView>(R.id.imgStatusRead)
private val View.layoutGroupMessage get() = findViewById<View>(R.id.layoutGroupMessage)
private val View.layoutDirectMessage get() = findViewById<View>(R.id.layoutDirectMessage)
private val View.lblUnreadMessageMultiply get() = findViewById<View>(R.id.lblUnreadMessageMultiply)
private val View.lblUnreadMessageSingle get() = findViewById<View>(R.id.lblUnreadMessageSingle)
private val View.lblChatName get() = findViewById<TextView>(R.id.lblChatName)
private val View.lblMessage get() = findViewById<TextView>(R.id.lblMessage)
private val View.lblMessageGroup get() = findViewById<TextView>(R.id.lblMessageGroup)
private val View.lblUsername get() = findViewById<TextView>(R.id.lblUsername)
private val View.lblReceivedAt get() = findViewById<TextView>(R.id.lblReceivedAt)
private val View.lblSentBy get() = findViewById<TextView>(R.id.lblSentBy)

@Suppress("DEPRECATION")
class TeamChatMessageAdapter(private val messages: Array<TeamChatMessage>) :
    RecyclerView.Adapter<TeamChatMessageAdapter.MyView>() {

    private val TAG = "TeamChatMessageAdapter"

    // Assigned by the owner; while it is null, a row click only logs.
    var onItemClick: ((TeamChatMessage) -> Unit)? = null

    // The holder keeps only the root ConstraintLayout, and its child widgets are reached through
    // the extension properties above.
    class MyView(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyView {
        // Inflate the row layout
        val viewItem = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_team_chat_message, parent, false) as ConstraintLayout
        return MyView(viewItem)
    }

    override fun onBindViewHolder(holder: MyView, position: Int) {

        val rowView = holder.rowView

        // The outer catch logs any failure, including a null read flag hitting the !! checks
        // below, and leaves the row with whatever was applied before the throw.
        try {
            // hide all additional members profile image view
            rowView.imgBackgroundProfile1.visibility = View.GONE
            rowView.imgBackgroundProfile2.visibility = View.GONE
            rowView.imgBackgroundProfile3.visibility = View.GONE
            // A first user with no photo leaves the main avatar empty.
            Glide.with(rowView).clear(rowView.imgBackgroundProfile)

            // Holders are reused, so these placeholders overwrite the previous row's values. They
            // stay visible when the message has no usable text or name.
            rowView.lblMessage.text = "(empty message)"
            rowView.lblMessageGroup.text = "(empty message)"

            rowView.lblUsername.text = "No name"
            rowView.lblReceivedAt.text = ""

            rowView.lblChatName.text = "No name"

            val message = messages[position]

            // Together with isGroupMessage this picks the layout. A non-group chat with 3 users
            // shows the group layout, one with 2 users shows the direct layout, and null users
            // count as 0.
            var directMessageUserMemberCount = message.users?.size ?: 0

            // show/hide correct layout
            // group message
            rowView.layoutGroupMessage.visibility = if (message.isGroupMessage || directMessageUserMemberCount > 2) View.VISIBLE else View.GONE
            // 1 to 1 message
            rowView.layoutDirectMessage.visibility = if (message.isGroupMessage || directMessageUserMemberCount > 2) View.GONE else View.VISIBLE

            // group message icon
            rowView.lblUnreadMessageMultiply.visibility =  if (!message.read!!) View.VISIBLE else View.GONE
            // one to one message icon
            rowView.lblUnreadMessageSingle.visibility =  if (!message.read!!) View.VISIBLE else View.GONE

            // The listener is replaced on every bind so it captures this position's message.
            // Exceptions thrown by the callback are logged rather than propagated.
            rowView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    Log.e("btnMessage", "setOnClickListener")
                    try {
                        onItemClick?.invoke(message)
                    } catch (e: Exception){
                        Log.e("Error", e.localizedMessage.toString())
                    }
                }
            })

            // Group chats show their own name. Other chats show the last sender's name and keep
            // "No name" when there is none.
            if (message.isGroupMessage) {
                rowView.lblChatName.text = message.name
            } else {
                message.lastMessageSentBy?.name?.let {
                    rowView.lblChatName.text = it
                }
            }
            // Whitespace-only text keeps the placeholder. The same text goes to both layouts
            // because only one of them is visible.
            message.teamMessage?.let {
                if (it.trim().length > 0) {
                    rowView.lblMessage.text = it
                    rowView.lblMessageGroup.text = it
                }
            }
            val context = rowView.context
            // Read rows get the gray border and unread rows the blue one. The colour is copied to
            // every avatar so they all match.
            rowView.imgBackgroundProfile.borderColor =
                ContextCompat.getColor(context,
                    if (message.read!!) R.color.colorGraySwell else R.color.colorCustomBlue)
            rowView.imgBackgroundProfile1.borderColor = rowView.imgBackgroundProfile.borderColor
            rowView.imgBackgroundProfile2.borderColor = rowView.imgBackgroundProfile.borderColor
            rowView.imgBackgroundProfile3.borderColor = rowView.imgBackgroundProfile.borderColor
            rowView.imgBackgroundProfileGroup.borderColor =
                rowView.imgBackgroundProfile.borderColor
            rowView.imgStatusRead.setImageResource(
            if (message.read!!) R.drawable.rounded_edittext_badge_grey else R.drawable.rounded_edittext_badge_blue)

            // The first user supplies the username and main avatar. A missing or empty URL leaves
            // the avatar that was cleared at the start of the bind.
            message.users?.let {
                it.firstOrNull()?.let {
                    rowView.lblUsername.text = it.name
                    it.photoURL?.let { url ->
                        if (url.length > 0)
                            Glide.with(rowView).load(url).into(rowView.imgBackgroundProfile)
                    }
                }
            }

            // Falls back to "unknown" when there is no last sender or the sender has no name.
            rowView.lblSentBy.text = "sent by: ${message.lastMessageSentBy?.name ?: "unknown"}"

            // The group avatar shows the last sender's photo only when the URL is non-empty.
            message.lastMessageSentBy?.let { lastUserMessageSentBy ->
                if (!lastUserMessageSentBy.photoURL.isNullOrEmpty()) {
                    Glide.with(rowView)
                        .load(lastUserMessageSentBy.photoURL)
                        .into(rowView.imgBackgroundProfileGroup)
                }
            }

            // Users at indexes 1 to 3 fill the extra avatars, and each is shown only with a
            // non-empty URL. With 2 users, index 1 loads, get(2) throws, and this inner catch
            // stops there, so avatars 2 and 3 stay hidden.
            try {
                message.users?.get(1)?.photoURL?.let {
                    if (it.length > 0) {
                        Glide.with(rowView).load(it).into(rowView.imgBackgroundProfile1)
                        rowView.imgBackgroundProfile1.visibility = View.VISIBLE
                    }
                }
                message.users?.get(2)?.photoURL?.let {
                    if (it.length > 0) {
                        Glide.with(rowView).load(it).into(rowView.imgBackgroundProfile2)
                        rowView.imgBackgroundProfile2.visibility = View.VISIBLE
                    }
                }
                message.users?.get(3)?.photoURL?.let {
                    if (it.length > 0) {
                        Glide.with(rowView).load(it).into(rowView.imgBackgroundProfile3)
                        rowView.imgBackgroundProfile3.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.localizedMessage.toString())
            }
        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage.toString())
        }
    }

    // One row per array element.
    override fun getItemCount(): Int {
        return messages.size
    }
}
