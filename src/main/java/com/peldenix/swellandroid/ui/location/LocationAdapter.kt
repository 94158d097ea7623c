/*
 * Binds an array of Location values to rows that show the name and a pin icon, and reports taps
 * through the onItemClick callback. The row style depends on showBorder. With a border, each row's
 * background reflects the location's isSelected flag. Without one, rows shrink to their content
 * width.
 */
package com.peldenix.swellandroid.ui.location

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.ImageUtil

class LocationAdapter(
    private val locations: Array<Location>,
    private val showBorder: Boolean = true
    ) : RecyclerView.Adapter<LocationAdapter.MyViewLocation>() {

    /**
     * This must be assigned before any row is tapped. A tap before then throws inside the click
     * listener, where the error is caught and logged.
     */
    lateinit var onItemClick: (Location) -> Unit

    class MyViewLocation(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    /**
     * The row layout's root is cast to ConstraintLayout, so it must be one. It is not attached to
     * parent here because RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MyViewLocation(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.row_title_icon, parent, false) as ConstraintLayout)

    override fun onBindViewHolder(holder: MyViewLocation, position: Int) {

        val currentItem = locations[position]

        currentItem?.let {

            val tvTitle = holder.rowView.findViewById<TextView>(R.id.txtTitle)
            tvTitle.text = it.name

            // The icon is set only when ImageUtil returns a resource id.
            ImageUtil.getImage("ico_pin", holder.rowView.context)?.let { pinIcon ->
                holder.rowView.findViewById<ImageView>(R.id.imgIcon).setImageResource(pinIcon)
            }

            if (showBorder) {
                if (currentItem.isSelected)
                    holder.rowView.setBackgroundResource(R.drawable.rounded_selected_view)
                else
                    holder.rowView.setBackgroundResource(R.drawable.rounded_gray_dashboard_view)
            } else {
                val layoutParams = holder.rowView.layoutParams
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                holder.rowView.layoutParams = layoutParams
            }

            holder.rowView.setOnClickListener {
                try {
                    onItemClick(currentItem)
                }
                catch (e: Exception){
                    Log.e("Error", e.localizedMessage.toString())
                }
            }
        }
    }

    override fun getItemCount() = locations.size
}
