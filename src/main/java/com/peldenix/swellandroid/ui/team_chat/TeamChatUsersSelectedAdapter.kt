/*
 * Shows the selected users as photo chips with a name and a close label, one row per element of
 * the users array. Binding fills the name, loads a non-empty photo URL into a circular image
 * through Glide, and wires the close label to the optional onItemClick callback with that row's
 * user. The caller decides what a close tap means; the adapter only reports the user and never
 * changes its array itself.
 */
package com.peldenix.swellandroid.ui.team_chat

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.R
import com.mikhaellopez.circularimageview.CircularImageView

class TeamChatUsersSelectedAdapter(
    private val users: Array<User>
) : RecyclerView.Adapter<TeamChatUsersSelectedAdapter.MyViewContact>() {

    var onItemClick: ((User) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewContact {
        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_team_chat_user_photo, parent, false) as ConstraintLayout
        return MyViewContact(rowView)
    }

    override fun onBindViewHolder(holder: MyViewContact, position: Int) {
        val user = this.users[position]
        // Any exception during view lookup or image loading is logged, so it does not propagate
        // out of the bind call.
        try {
            // Assignation
            holder.rowView.findViewById<TextView>(R.id.lblUsername).text = user.name

            user.photoURL?.let {
                if (it.isNotEmpty()) Glide.with(holder.rowView).load(it)
                    .into(holder.rowView.findViewById<CircularImageView>(R.id.imgTeamUserElement))
            }

            // OnClickListener
            holder.rowView.findViewById<TextView>(R.id.lblClose).setOnClickListener {
                try {
                    onItemClick?.invoke(this.users[position])
                } catch (ex: Exception) {
                    Log.e("Error", ex.localizedMessage.toString())
                }
            }

        } catch (ex: Exception) {
            Log.e("Error", ex.localizedMessage.toString())
        }
    }

    override fun getItemCount(): Int {
        return this.users.size
    }

    class MyViewContact(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)
}
