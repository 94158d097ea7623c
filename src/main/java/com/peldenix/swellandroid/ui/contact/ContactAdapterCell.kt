/*
 * Shows a fixed array of Contact records as cards in a RecyclerView using the row_contact_cell
 * layout. Each bind resets the labels to placeholders, then fills in the trimmed name, a letter
 * tile image, the first location's name, the phone number and the email. The card background
 * reflects isSelected, and an add icon appears only on contacts flagged isEmpty. Two owner-set
 * callbacks handle taps: onItemClick receives the card's contact, and onAddClick fires when the
 * add icon is tapped. Exceptions from either callback are logged, not propagated.
 */
package com.peldenix.swellandroid.ui.contact

import android.graphics.Color
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.R

class ContactAdapterCell (private val contacts: Array<Contact>) : RecyclerView.Adapter<ContactAdapterCell.MyViewContact>() {



    /**
     * Invoked with the tapped card's contact; while it is null, taps on the card do nothing.
     */
    var onItemClick : ((Contact) -> Unit)? = null

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewContact {
        // create a new view
        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_contact_cell, parent, false) as ConstraintLayout
        return MyViewContact(rowView)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewContact, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        val contact = contacts[position]
        val listItem = holder.rowView

        if (listItem != null){

            // These resets keep a recycled card from showing the previous contact's values; the
            // location label is made visible again because a null location list hides it.
            listItem.findViewById<TextView>(R.id.lblUsername).text = ""
            listItem.findViewById<TextView>(R.id.lblLocation).visibility = View.VISIBLE
            listItem.findViewById<TextView>(R.id.lblLocation).text = "no location"

            listItem.findViewById<TextView>(R.id.lblEmail).text = "no email"
            listItem.findViewById<TextView>(R.id.lblPhone).text = "no phone"

            // The add icon is shown only for contacts whose isEmpty flag is set.
            listItem.findViewById<ImageView>(R.id.imgAdd).visibility = if (contact.isEmpty) View.VISIBLE else View.GONE


            // The background is set on every bind, so a reused card never keeps the previous
            // contact's selected look.
            if(contact.isSelected) {

                listItem.setBackgroundResource(R.drawable.rounded_selected_view)

            } else {

                listItem.setBackgroundResource(R.drawable.rounded_gray_dashboard_view)

            }



            contact.name?.let {

                // The name is trimmed, so an all-space name leaves the label empty.
                listItem.findViewById<TextView>(R.id.lblUsername).text = it.trim()

            }

            // Builds a rounded tile with corner radius 120, showing contact.inicials in white,
            // bold, upper-cased text on the gray color.
            val drawable = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .fontSize(70)
                .bold()
                .toUpperCase()
                .endConfig()
                .buildRoundRect(contact.inicials, ContextCompat.getColor(listItem.context, R.color.colorBackgroundGray), 120)

            listItem.findViewById<ImageView>(R.id.imgUser).setImageDrawable(drawable)

            // Only the first location's name is shown, with no count of further locations. A null
            // list hides the label, and an empty list keeps "no location".
            contact.locations?.let {
                if (it.size > 0){
                    it.first().name?.let { location ->
                        listItem.findViewById<TextView>(R.id.lblLocation).text = location
                    }

                }

            } ?:kotlin.run{

                listItem.findViewById<TextView>(R.id.lblLocation).visibility = View.GONE

            }


            contact.phoneNumber?.let {

                // A number made only of spaces counts as empty and keeps "no phone"; otherwise the
                // untrimmed value is formatted.
                if (it.trim().isNotEmpty()){

                    val number = PhoneNumberUtils.formatNumber(it)
                    listItem.findViewById<TextView>(R.id.lblPhone).text = number

                }

            }


            contact.email?.let {

                // An email made only of whitespace keeps "no email"; otherwise the value is shown
                // untrimmed.
                if (it.trim().isNotEmpty()){

                    listItem.findViewById<TextView>(R.id.lblEmail).text = it

                }


            }

            // The icon has its own click listener, so Android delivers a tap on it here rather
            // than to the card's onItemClick.
            listItem.findViewById<ImageView>(R.id.imgAdd).setOnClickListener {
                try {
                    this.onAddClick?.invoke()

                } catch (e: Exception) {

                    Log.e("Error", e.localizedMessage.toString() )

                }

            }


            // The listener is re-created on each bind to capture the contact now at this position.
            listItem.setOnClickListener {

                try {
                    this.onItemClick?.invoke(contact)

                } catch (e: Exception) {

                    Log.e("Error", e.localizedMessage.toString() )

                }

            }

        }


    }


    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = contacts.size



    /**
     * Takes no arguments, so the owner cannot tell from the call which card's add icon was tapped.
     */
    var onAddClick: (() -> Unit)? = null

    /**
     * Holds the inflated card root so binding can find its child views by id.
     */
    class MyViewContact(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

}
