/*
 * Flips the chat screen's location panel between shown and hidden on each click, finding the panel
 * by id in the activity given at construction.
 */
package com.peldenix.swellandroid.ui.messages

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.R

internal class LocationListToggleListener(
    val message: Message, val activity: MessageChatContactActivity
) : View.OnClickListener {
    /**
     * Toggles the location list. GONE becomes VISIBLE, and VISIBLE or INVISIBLE becomes GONE.
     */
    override fun onClick(v: View?) {
        // The current visibility is read and the opposite written, so two clicks from VISIBLE or
        // GONE return the panel to where it started.
        if (activity.findViewById<ConstraintLayout>(R.id.viewLocationList).visibility == View.GONE)
            activity.findViewById<ConstraintLayout>(R.id.viewLocationList).visibility = View.VISIBLE
        else
            activity.findViewById<ConstraintLayout>(R.id.viewLocationList).visibility = View.GONE
    }
}
