package com.peldenix.swellandroid.ui.messages

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.R

/*
 * MessageChatAppointmentPreferredAdapter.kt
 *
 * Displays a list of selectable titles for appointment preferences
 */
class MessageChatAppointmentPreferredAdapter(
            private val list: Array<String>,
            private val border: Boolean = true) : RecyclerView.Adapter<MessageChatAppointmentPreferredAdapter.MyViewLocation>() {

    /**
     * This must be assigned before any row is clicked. Until then, reading it throws and the click
     * handler only logs the error.
     */
    lateinit var onItemClick : ((String) -> Unit)

    class MyViewLocation(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewLocation {
        val rowView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_title_rounded, parent, false)
                    as ConstraintLayout

        return MyViewLocation(rowView)
    }

    override fun onBindViewHolder(holder: MyViewLocation, position: Int) {
        // The row's string is captured by the listener, so a click passes back exactly the text
        // shown in this row.
        val location = list[position]
        val rowView = holder.rowView
        rowView.findViewById<TextView>(R.id.lblTile).text = location

        // implement the clickEvent listener for this row
        rowView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                try{
                    onItemClick(location)
                } catch (e: Exception){
                    Log.e("MessageChatAppointmentPreferredAdapter", e.localizedMessage.toString())
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
