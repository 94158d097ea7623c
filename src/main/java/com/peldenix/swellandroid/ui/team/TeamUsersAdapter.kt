package com.peldenix.swellandroid.ui.team

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.R
import com.mikhaellopez.circularimageview.CircularImageView

/**
 * The array is fixed at construction, so showing a different list means building a new adapter.
 */
class TeamUsersAdapter(private val users: Array<User>) :
            RecyclerView.Adapter<TeamUsersAdapter.MyViewContact>() {

    var onItemClick : ((User) -> Unit)? = null

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    // Each data item is just the view (ConstraintLayout)
    class MyViewContact(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewContact {
        // create a new view
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_team_user_element, parent, false)

            return MyViewContact(adapterLayout as ConstraintLayout)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewContact, position: Int) {
        val user = users[position]
        // The message badge is always hidden in this list.
        holder.rowView.findViewById<TextView>(R.id.txtTeamUserCountMessageBadge).apply {
            visibility = View.GONE
        }
        holder.rowView.findViewById<TextView>(R.id.txtTitleTeamUser).apply {
            text = user.name
        }
        holder.rowView.findViewById<TextView>(R.id.txtSubitleTeamUser).apply {
            text = user.email
        }
        // The check icon follows isSelected at bind time, so a change in selection shows only
        // after the row is bound again.
        val checkIcon = if (user.isSelected) R.drawable.ico_check else R.drawable.ico_uncheck

        holder.rowView.findViewById<ImageView>(R.id.imgTeamUserCheck).apply {
            setImageResource(checkIcon)
        }

        // A user with no photo shows none, not the recycled row's last one.
        Glide.with(holder.rowView).clear(holder.rowView.findViewById<CircularImageView>(R.id.imgTeamUserElement))
         users[position].photoURL?.let { url ->
            if (url.isNotEmpty()) {
                // Glide is skipped for a null or empty URL.
                Glide.with(holder.rowView).load(url).into(holder.rowView.findViewById<CircularImageView>(R.id.imgTeamUserElement))
            }
        }

        holder.rowView.setOnClickListener {
            try{
                // Uses the position captured at bind time. Errors thrown by the callback are
                // logged and not rethrown.
                onItemClick?.invoke(users[position])
            }
            catch (ex:Exception){
                Log.e("Error", ex.localizedMessage.toString())
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = users.size
}
