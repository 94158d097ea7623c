/*
 * Shows each Campaign in an array as a title row in a RecyclerView and reports taps through
 * onItemClick. Rows are inflated from row_title. Each bind sets the campaign name, clears the
 * subtitle and sets a click listener bound to that row's campaign.
 */
package com.peldenix.swellandroid.ui.campaign

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.Model.Campaign
import com.peldenix.swellandroid.R

class CampaignAdapter(private val campaigns: Array<Campaign>) : RecyclerView.Adapter<CampaignAdapter.MyViewCampaign>() {

    /**
     * While null, taps on rows do nothing.
     */
    var onItemClick: ((Campaign) -> Unit)? = null

    class MyViewCampaign(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CampaignAdapter.MyViewCampaign {
        var rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_title, parent, false) as ConstraintLayout

        return CampaignAdapter.MyViewCampaign(rowView)
    }

    override fun onBindViewHolder(holder: CampaignAdapter.MyViewCampaign, position: Int) {
        // Get the data model based on position
        val campaign = campaigns[position]

        holder.rowView.findViewById<TextView>(R.id.txtTitle).apply {
            text = campaign.name
        }

        holder.rowView.findViewById<TextView>(R.id.txtSubitle).apply {
            // Cleared on every bind, so a reused row never shows leftover subtitle text.
            text = ""
        }

        holder.rowView.setOnClickListener  {
            try {
                // An exception thrown by the callback is logged instead of being passed on to the
                // view system.
                onItemClick?.invoke(campaign)
            } catch (ex: Exception){
                Log.e("Error", ex.localizedMessage!!.toString())
            }
        }

    }

    override fun getItemCount() = campaigns.size
}
