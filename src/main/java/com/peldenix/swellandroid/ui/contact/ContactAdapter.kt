/*
 * Shows a fixed array of Contact records as rows in a RecyclerView: onCreateViewHolder inflates
 * row_contact for each holder, and onBindViewHolder fills that row for one position. Binding first
 * resets every label to placeholder text, then overwrites each one with whatever the contact
 * actually has: name, a letter tile image, the first location plus a "+N" count of further
 * locations, a formatted phone number and an email. Tapping a row calls onItemClick, which the
 * owner sets after construction. Any exception the callback throws is logged instead of
 * propagated.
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

class ContactAdapter (private val contacts: Array<Contact>) : RecyclerView.Adapter<ContactAdapter.MyViewContact>() {

    /**
     * Set by the owner and invoked with the tapped row's contact; while it is null, taps do
     * nothing.
     */
    var onItemClick : ((Contact) -> Unit)? = null

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewContact {
        // create a new view
        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_contact, parent, false) as ConstraintLayout
        return MyViewContact(rowView)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewContact, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        val contact = contacts[position]
        val listItem = holder.rowView

       if (listItem != null){

           // Each field is reset before filling because RecyclerView reuses rows, so without this
           // a contact with no name or phone would show the previous contact's values.
           listItem.findViewById<TextView>(R.id.lblUsername).text = ""
           listItem.findViewById<TextView>(R.id.lblLocation).visibility = View.VISIBLE
           listItem.findViewById<TextView>(R.id.lblLocation).text = "no location"

           listItem.findViewById<TextView>(R.id.lblEmail).text = "no email"
           listItem.findViewById<TextView>(R.id.lblPhone).text = "no phone"


           contact.name?.let {

               listItem.findViewById<TextView>(R.id.lblUsername).text = it

           }

           // Builds a rounded-rectangle tile with corner radius 120, showing contact.inicials in
           // white, bold, upper-cased text on the gray background color.
           val drawable = TextDrawable.builder()
               .beginConfig()
               .textColor(Color.WHITE)
               .fontSize(70)
               .bold()
               .toUpperCase()
               .endConfig()
               .buildRoundRect(contact.inicials, ContextCompat.getColor(listItem.context, R.color.colorBackgroundGray), 120)

           listItem.findViewById<ImageView>(R.id.imgUser).setImageDrawable(drawable)


           // The count label is hidden by default and shown only when there are two or more
           // locations.
           listItem.findViewById<TextView>(R.id.lblLocationCount).visibility = View.GONE
           // A null list hides the location label entirely, while an empty list keeps the "no
           // location" placeholder visible.
           contact.locations?.let {
               if (it.size > 0){
                   it.first().name?.let { location ->
                       listItem.findViewById<TextView>(R.id.lblLocation).text = location
                   }
                   // For example, with three locations the first one's name is shown and the count
                   // label reads "+2".
                   if (it.size > 1){

                       val additionalLocations  = it.size - 1

                       listItem.findViewById<TextView>(R.id.lblLocationCount).visibility = View.VISIBLE
                       listItem.findViewById<TextView>(R.id.lblLocationCount).text = "+" + additionalLocations

                   }
               }

           } ?:kotlin.run{

               listItem.findViewById<TextView>(R.id.lblLocation).visibility = View.GONE

           }


           contact.phoneNumber?.let {

               // An empty number keeps "no phone"; otherwise PhoneNumberUtils.formatNumber decides
               // the displayed format.
               if (it.isNotEmpty()){

                   val number = PhoneNumberUtils.formatNumber(it)
                   listItem.findViewById<TextView>(R.id.lblPhone).text = number

               }

           }


           contact.email?.let {

               listItem.findViewById<TextView>(R.id.lblEmail).text = it

           }


           // The listener is replaced on every bind so it captures the contact now at this
           // position, not the one the recycled row showed before.
           listItem.setOnClickListener {

               try {
                   this.onItemClick?.invoke(contact)

               } catch (e: Exception) {

                   // The error is logged under the tag "Error" and swallowed, so a failing
                   // callback does not crash the tap.
                   Log.e("Error", e.localizedMessage.toString() )

               }

           }

       }


    }


    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = contacts.size

    /**
     * Keeps the inflated root so binding can look up its child views by id.
     */
    class MyViewContact(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

}
