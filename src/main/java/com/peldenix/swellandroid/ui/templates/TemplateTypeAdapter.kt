/*
 * Lists template types as selectable title rows, with the icon view of the shared row layout
 * hidden. Each row's background reflects the item's isSelected flag, so the highlighted row comes
 * only from the data passed in; the adapter does not change it on click. Taps pass the bound
 * TemplateTypeObj to onItemClick, which the owner must assign before the first tap.
 */
package com.peldenix.swellandroid.ui.templates

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.Model.TemplateTypeObj
import com.peldenix.swellandroid.R

class TemplateTypeAdapter(
    private val templateTypes: Array<TemplateTypeObj>
) : RecyclerView.Adapter<TemplateTypeAdapter.MyViewTemplateType>() {

    /**
     * Because it is lateinit, a tap before assignment throws UninitializedPropertyAccessException,
     * which the try around the invoke catches and logs.
     */
    lateinit var onItemClick: (TemplateTypeObj) -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewTemplateType {
        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_title_icon, parent, false) as ConstraintLayout
        return MyViewTemplateType(rowView)
    }

    override fun onBindViewHolder(holder: MyViewTemplateType, position: Int) {
        val templateType = this.templateTypes[position]
        if (templateType?.let { holder.rowView } != null) {
            // Assignation
            holder.rowView.findViewById<TextView>(R.id.txtTitle).text = templateType.name
            // GONE rather than INVISIBLE, so the hidden icon takes no space in the row.
            holder.rowView.findViewById<ImageView>(R.id.imgIcon).visibility = View.GONE
            if (templateType.isSelected)
                holder.rowView.setBackgroundResource(R.drawable.rounded_selected_view)
            else
                holder.rowView.setBackgroundResource(R.drawable.rounded_gray_dashboard_view)

            // OnClickListener
            holder.rowView.setOnClickListener {
                try {
                    onItemClick.invoke(templateType)
                } catch (ex: Exception) {
                    Log.e("Error", ex.localizedMessage.toString())
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return this.templateTypes.size
    }

    class MyViewTemplateType(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)
}
