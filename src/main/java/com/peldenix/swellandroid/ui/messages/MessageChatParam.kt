/*
 * Holds one lazily created, process-wide instance whose mutable fields carry the current message,
 * template, template type and selected users; MessageListObserver reads the message from it.
 */
package com.peldenix.swellandroid.ui.messages

import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.Model.TemplateType
import com.peldenix.swellandroid.Model.TextTemplate
import com.peldenix.swellandroid.Model.User

class MessageChatParam private constructor() {

    companion object {
        val instance: MessageChatParam by lazy { HOLDER.INSTANCE }
    }

    var message: Message? = null
    var template: TextTemplate? = null
    var templateType: TemplateType? = null

    var selectedUsers: List<User>? = null

    /**
     * Resets only message; template, templateType and selectedUsers keep their values.
     */
    fun destroy() {
        message = null
    }

    private object HOLDER { val INSTANCE = MessageChatParam() }
}
