/*
 * Opens the contact detail screen from the chat when the bound view is clicked, using the
 * navigation pop animations for the transition.
 */
package com.peldenix.swellandroid.ui.messages

import android.content.Intent
import android.view.View
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ui.contact.ContactDetailActivity

internal class ContactDetailClickListener(
        val message: Message, val activity: MessageChatContactActivity
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            val i = Intent(activity.applicationContext, ContactDetailActivity::class.java)
            activity.startActivity(i)
            // Called right after startActivity, so these pop enter and exit animations replace the
            // default transition for this launch.
            activity.overridePendingTransition(
                R.anim.nav_default_pop_enter_anim,
                R.anim.nav_default_pop_exit_anim
            )
        }
    }
