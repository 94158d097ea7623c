/*
 * When called with a location, hides the chat activity's location list panel by setting it to
 * GONE, which also frees its layout space.
 */
package com.peldenix.swellandroid.ui.messages

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.R

internal class HideLocationListHandler(
    val message: Message, val activity: MessageChatContactActivity
) : ((Location) -> Unit) {
    override fun invoke(location: Location) {
        activity.findViewById<ConstraintLayout>(R.id.viewLocationList).visibility = View.GONE
    }
}
