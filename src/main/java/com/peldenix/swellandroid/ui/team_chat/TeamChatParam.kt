package com.peldenix.swellandroid.ui.team_chat

import com.peldenix.swellandroid.Model.TeamChatMessage
import com.peldenix.swellandroid.Model.User

/**
 * One shared instance carries chat settings between screens.
 */
class TeamChatParam private constructor() {

    var teamChatMessage: TeamChatMessage? = null
    var selectedUsers: MutableList<User>? = null
    var directMessage = false
    var chatName = ""

    companion object {
        val instance: TeamChatParam by lazy { HOLDER.INSTANCE }
    }

    /**
     * Only the list and the message are reset. directMessage and chatName keep their values.
     */
    fun destroy() {
        selectedUsers = null
        teamChatMessage = null
    }

    private object HOLDER {
        val INSTANCE = TeamChatParam()
    }

}
