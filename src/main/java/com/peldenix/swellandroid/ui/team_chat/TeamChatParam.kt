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
     * The list, the message and the group name are reset. directMessage keeps its value.
     */
    fun destroy() {
        selectedUsers = null
        teamChatMessage = null
        chatName = ""
    }

    private object HOLDER {
        val INSTANCE = TeamChatParam()
    }

}
