/*
 * Shows an array of users in a RecyclerView, in one of two row layouts chosen by flagUserViewMini
 * at construction. onCreateViewHolder records the chosen layout id in the layout field, and
 * onBindViewHolder then reads it to decide whether the row has an email line to fill. Each bound
 * row shows the name, loads the photo through Glide when a URL is present, and forwards taps to
 * the optional onItemClick callback.
 */
package com.peldenix.swellandroid.ui.team_chat

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.R

class TeamChatUsersAdapter(
    private val users: Array<User>,
    private val flagUserViewMini: Boolean = false
) :
    RecyclerView.Adapter<TeamChatUsersAdapter.MyViewContact>() {

    /**
     * Written in onCreateViewHolder and read in onBindViewHolder; it stays 0 until the first
     * holder is created.
     */
    var layout = 0
    var onItemClick: ((User) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewContact {
        this.layout =
            if (flagUserViewMini) R.layout.row_team_chat_user_small_element else R.layout.row_team_chat_user_element
        val rowView = LayoutInflater.from(parent.context)
            .inflate(this.layout, parent, false) as ConstraintLayout
        return MyViewContact(rowView)
    }

    override fun onBindViewHolder(holder: MyViewContact, position: Int) {

        val user = this.users[position]

        // Assignation
        holder.rowView.findViewById<TextView>(R.id.txtTitleTeamUser).text = user.name

        // Only the full-size row gets the email; in the small layout the subtitle view is never
        // looked up.
        if (this.layout == R.layout.row_team_chat_user_element)
            holder.rowView.findViewById<TextView>(R.id.txtSubitleTeamUser).text = user.email

        this.users[position].photoURL?.let {
            // A null or empty photoURL skips Glide, so no image load is started for that row.
            if (it.isNotEmpty()) Glide.with(holder.rowView).load(it)
                .into(holder.rowView.findViewById<ImageView>(R.id.imgTeamUserElement))
        }

        // OnClickListener
        holder.rowView.setOnClickListener {
            try {
                // The callback gets the user at the position captured when the row was bound, and
                // any exception it throws is logged rather than propagated.
                onItemClick?.invoke(this.users[position])
            } catch (ex: Exception) {
                Log.e("Error", ex.localizedMessage.toString())
            }
        }
    }

    override fun getItemCount(): Int {
        return this.users.size
    }

    class MyViewContact(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)
}
