/*
 * Binds an array of templates to rows inflated from row_title_icon, each showing the template
 * name, one shared icon and a background that marks whether the template is selected. A tap on a
 * row passes its template to onItemClick, which the caller sets after creating the adapter.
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

import com.peldenix.swellandroid.Model.TextTemplate
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.ImageUtil

class TextTemplateCellAdapter(private val items : Array<TextTemplate>) : RecyclerView.Adapter<TextTemplateCellAdapter.MyViewTextTemplateElement>() {

    var onItemClick: ((TextTemplate) -> Unit)? = null

    class MyViewTextTemplateElement(val rowView: ConstraintLayout) :
        RecyclerView.ViewHolder(rowView)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewTextTemplateElement {
        val layout = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.row_title_icon,
                parent,
                false
            ) as ConstraintLayout

        return MyViewTextTemplateElement(layout)
    }

    override fun onBindViewHolder(holder: MyViewTextTemplateElement, position: Int) {

        // The template is read once, and the click listener below captures this same object.
        val template = items[position]
        holder.rowView?.let {
            with(it.findViewById<TextView>(R.id.txtTitle)){
                text = template.name
            }

            // Every row asks for the same drawable name, "ico_campaign". The icon is set only when
            // the lookup returns a non-null id; otherwise the ImageView keeps what it last showed.
            val imgId = ImageUtil.getImage("ico_campaign",holder.rowView.context)

            if (imgId != null){
                with(it.findViewById<ImageView>(R.id.imgIcon)){
                    setImageResource(imgId)
                }
            }

            // Comparing with true treats a null isSelected as not selected. Both branches set a
            // background, so a reused row never keeps an old highlight.
            if (template.isSelected == true) {
                it.setBackgroundResource(R.drawable.rounded_selected_view);
            }
            else{
                it.setBackgroundResource(R.drawable.rounded_gray_dashboard_view);
            }

            // Each bind replaces the listener. An exception from the callback is logged and
            // swallowed rather than crashing the tap.
            it.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    try {
                        onItemClick?.invoke(template)
                    } catch (e: Exception){
                        Log.e("Error",e.localizedMessage.toString())
                    }
                }
            })
        }

    }

    override fun getItemCount() = items.size
}
