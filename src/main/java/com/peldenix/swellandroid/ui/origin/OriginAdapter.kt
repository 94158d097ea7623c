package com.peldenix.swellandroid.ui.origin

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.Model.Origins
import com.peldenix.swellandroid.R

/**
 * Shows each origin as a row title, read by position, with the row count taken from
 * origins.count().
 */
class OriginAdapter(private val origins: Origins) : RecyclerView.Adapter<OriginAdapter.MyViewOrigin>() {

    // Por ser um viewholder ser um recipiente para um view, esta classe "extends" Recycler.Viewholder
    class MyViewOrigin(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    /**
     * Set by the screen that uses the adapter. While it is null, taps do nothing. It receives the
     * tapped origin, which may be null.
     */
    var onItemClick: ((String?) -> Unit)? = null

    // Criamos um novo viewholders. (invade pelo layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewOrigin {
        // Criamos um novo (simples) view que possui conteudo generico
        val rowView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_title, parent, false) as ConstraintLayout

        return MyViewOrigin(rowView)
    }

    // Substituir o conteudo do view (invado pelo layout manager)
    override fun onBindViewHolder(holder: MyViewOrigin, position: Int) {

        // Pegar os elementos do nosso dataset na posição dessa position e
        //      replicar o conteudo do view
        holder.rowView.findViewById<TextView>(R.id.txtSubitle).text = ""

        // The subtitle is cleared first because rows are reused and must not show stale text.
        holder.rowView.findViewById<TextView>(R.id.txtTitle).text = origins.get(position)

        // Each bind replaces the listener, so a tap reports the origin at the position this row
        // was last bound to.
        holder.rowView.setOnClickListener {
            try {
                // Errors thrown by the callback are logged so a failing handler does not crash the
                // tap.
                onItemClick?.invoke(origins.get(position))
            } catch (error: Exception) {
                Log.e("Error", error.localizedMessage.toString());
            }
        }
    }

    // Retornar o tamanho do dataset (invado pelo layout manager)
    override fun getItemCount() = origins.count()

}
