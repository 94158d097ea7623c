/*
 * Refreshes the activity's photo-assigned users when invoked with true and does nothing on false.
 */
package com.peldenix.swellandroid.ui.messages

import com.peldenix.swellandroid.Model.User

class PhotoAssignedCallback(private val users: List<User>, private val activity: MessageChatContactActivity) : (Boolean) -> Unit {
    override fun invoke(isModified: Boolean) {
        if (isModified) {
            activity.updatePhotoAssignedUsers()
        }
    }
}
