package com.peldenix.swellandroid.ui.campaign

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.Model.Campaign
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.ImageUtil

/**
 * Shows each Campaign in an array as a row with an icon in a RecyclerView, marks selected ones
 * with their own background, and reports taps through onItemClick. Rows are inflated from
 * row_title_icon. Each bind sets the name, looks up the ico_campaign drawable through ImageUtil,
 * picks a background from isSelected and sets a new click listener for that row's campaign.
 */
class CampaignCellAdapter(private val campaigns: Array<Campaign>) : RecyclerView.Adapter<CampaignCellAdapter.MyViewCampaign>() {

    /**
     * While null, taps on rows do nothing.
     */
    var onItemClick: ((Campaign) -> Unit)? = null

    class MyViewCampaign(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CampaignCellAdapter.MyViewCampaign {
        var rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_title_icon, parent, false) as ConstraintLayout

        return CampaignCellAdapter.MyViewCampaign(rowView)
    }

    override fun onBindViewHolder(holder: CampaignCellAdapter.MyViewCampaign, position: Int) {
        // Get the data model based on position
        var campaign = campaigns[position]
        holder.rowView.findViewById<TextView>(R.id.txtTitle).apply {
            text = campaign.name
        }

        val drawableID: Int? = ImageUtil.getImage("ico_campaign", holder.rowView.context)
        // When the lookup returns null the ImageView is left as it was.
        if (drawableID != null){
            holder.rowView.findViewById<ImageView>(R.id.imgIcon).setImageResource(drawableID)
        }

        // Both branches set a background, so a reused row never keeps the selection look of the
        // campaign it showed before.
        if (campaign.isSelected){
            holder.rowView.setBackgroundResource(R.drawable.rounded_selected_view)
        } else {
            holder.rowView.setBackgroundResource(R.drawable.rounded_gray_dashboard_view)
        }


        holder.rowView.setOnClickListener  {
            try {
                // The listener calls back with the campaign bound here, and any exception it
                // throws is logged rather than passed on.
                onItemClick?.invoke(campaign)
            } catch (ex: Exception){
                Log.e("Error", ex.localizedMessage!!.toString())
            }
        }

    }

    override fun getItemCount() = campaigns.size
}
