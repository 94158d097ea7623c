/*
 * Binds an array of templates to rows inflated from row_title, showing each name in the title with
 * the subtitle blank. onBindViewHolder attaches a click listener per row that passes that row's
 * template to onItemClick, which the caller assigns after creating the adapter.
 */
package com.peldenix.swellandroid.ui.templates

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.Model.TextTemplate
import com.peldenix.swellandroid.R

class TextTemplateAdapter(private val items : Array<TextTemplate>) : RecyclerView.Adapter<TextTemplateAdapter.MyViewTextTemplateElement>() {

    /**
     * While this stays null, taps on rows do nothing.
     */
    var onItemClick: ((TextTemplate) -> Unit)? = null

    class MyViewTextTemplateElement(val rowView: ConstraintLayout) :
        RecyclerView.ViewHolder(rowView)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewTextTemplateElement {
        val layout = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.row_title,
                parent,
                false
            ) as ConstraintLayout

        return MyViewTextTemplateElement(layout)
    }

    override fun onBindViewHolder(holder: MyViewTextTemplateElement, position: Int) {

        with(holder.rowView.findViewById<TextView>(R.id.txtSubitle)) {
            // The subtitle is cleared on every bind, so a reused row never shows old text.
            text = ""
        }

        with(holder.rowView.findViewById<TextView>(R.id.txtTitle)) {
            text = items[position].name
        }

        holder.rowView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                try {
                    // An exception thrown by the callback is logged and swallowed, so a failing
                    // handler does not end the tap with a crash.
                    onItemClick?.invoke(items[position])
                } catch (e: Exception){
                    Log.e("Error",e.localizedMessage.toString())
                }
            }
        })
    }

    override fun getItemCount() = items.size
}
