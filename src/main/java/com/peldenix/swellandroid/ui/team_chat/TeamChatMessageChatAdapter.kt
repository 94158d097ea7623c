/*
 * Binds an array of team chat messages to RecyclerView rows, each inflated from one layout holding
 * both a "sended" and a "received" bubble. For each position, the binder compares the message's
 * user id with the current user's id to show one bubble set and hide the other. It then fills both
 * text labels with the message text, hides the media views, and writes the same author-and-date
 * status line into both status labels.
 */
package com.peldenix.swellandroid.ui.team_chat

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.Model.TeamChatMessage
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.formatDate

/**
 * Adapter positions map directly to indices of messages, which is fixed at construction together
 * with currentUser.
 */
class TeamChatMessageChatAdapter(private val messages: Array<TeamChatMessage>, private val currentUser: User) : RecyclerView.Adapter<TeamChatMessageChatAdapter.MyView>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyView {
        // attachToRoot is false because RecyclerView adds the row itself, and the cast needs the
        // layout root to be a ConstraintLayout.
        return MyView(LayoutInflater.from(parent.context).inflate(R.layout.row_team_chat_message_chat, parent, false) as ConstraintLayout)
    }

    override fun onBindViewHolder(holder: MyView, position: Int) {
        holder.rowView.apply {
            messages[position].apply {
                val sendedVisibility = if (user?.id != currentUser.id) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.lblSended).visibility = sendedVisibility
                findViewById<ImageView>(R.id.imgSended).visibility = sendedVisibility
                findViewById<ImageView>(R.id.imgMediaSended).visibility = sendedVisibility
                findViewById<Button>(R.id.btnMediaSended).visibility = sendedVisibility
                findViewById<TextView>(R.id.lblSendedStatus).visibility = sendedVisibility
                findViewById<ImageView>(R.id.imgSendedCorner).visibility = sendedVisibility

                val receivedVisibility = if (user?.id == currentUser.id) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.lblReceived).visibility = receivedVisibility
                findViewById<ImageView>(R.id.imgReceived).visibility = receivedVisibility
                findViewById<ImageView>(R.id.imgMediaReceived).visibility = receivedVisibility
                findViewById<Button>(R.id.btnMediaReceived).visibility = receivedVisibility
                findViewById<TextView>(R.id.lblReceivedStatus).visibility = receivedVisibility
                findViewById<ImageView>(R.id.imgReceivedCorner).visibility = receivedVisibility

                teamMessage?.let {
                    findViewById<TextView>(R.id.lblSended).text = it
                    findViewById<TextView>(R.id.lblReceived).text = it

                    when ("text") {
                        "text" -> {
                            findViewById<ImageView>(R.id.imgMediaSended).visibility = View.GONE
                            findViewById<Button>(R.id.btnMediaSended).visibility = View.GONE
                            findViewById<ImageView>(R.id.imgMediaReceived).visibility = View.GONE
                            findViewById<Button>(R.id.btnMediaReceived).visibility = View.GONE
                        }
                        else -> {
                            findViewById<TextView>(R.id.lblSended).visibility = View.GONE
                            findViewById<TextView>(R.id.lblReceived).visibility = View.GONE
                            val imgMedia = findViewById<ImageView>(if (sendedVisibility == View.VISIBLE) R.id.imgMediaSended else R.id.imgMediaReceived)
                            findViewById<Button>(R.id.btnMediaSended).visibility = View.GONE
                            findViewById<Button>(R.id.btnMediaReceived).visibility = View.GONE
                            Log.e("Error", "Unexpted Media Type (" + "text" + ')')
                            imgMedia.setImageResource(R.drawable.ico_unsupported_media_type)
                        }
                    }
                }
                val sbStatus = StringBuilder("")
                val username = user?.name
                if (!username.isNullOrBlank()) sbStatus.append("sent by " + username)
                // For example, name "Ann" plus a createdAt gives "sent by Ann", a space and the
                // formatted date. A blank name leaves only the space and date, and neither value
                // gives an empty status.
                createdAt?.let { sbStatus.append(" " + it.formatDate) }
                findViewById<TextView>(R.id.lblSendedStatus).text = sbStatus
                findViewById<TextView>(R.id.lblReceivedStatus).text = sbStatus
            }
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Keeps the inflated root so onBindViewHolder can look up child views by id on each bind.
     */
    class MyView(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

}
