// Stand-in for the app's REST API, for local runs and tests: team chat (conversations between team
// users, direct or group, their messages and read state).
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val store get() = StandInServer.store

/** A conversation of the team that the current user belongs to. */
private fun Call.teamConversation(team: StoredTeam): StoredTeamConversation =
    store.teamConversations.firstOrNull { it.id == longParam("id") && it.teamId == team.id && me.id in it.userIds }
        ?: throw Fail.notFound()

private fun Store.lastActivity(c: StoredTeamConversation) =
    teamMessagesOf(c).maxWithOrNull(teamMessageOrder)?.date ?: c.createdAt

fun Routes.teamChatRoutes() {
    // The current user's conversations, latest activity first; search on name, members and messages; status read|unread.
    get("api/{team}/team-conversations") { c ->
        val team = c.team()
        val search = c.q("search")
        val status = c.q("status")?.lowercase()
        val list = store.teamConversations.filter { it.teamId == team.id && c.me.id in it.userIds }.filter { conv ->
            val messages = store.teamMessagesOf(conv)
            val read = messages.all { c.me.id in it.readBy }
            (search == null || conv.name?.contains(search, true) == true ||
                conv.userIds.mapNotNull { store.user(it) }.any { it.id != c.me.id && it.name.contains(search, true) } ||
                messages.any { it.text.contains(search, true) }) &&
                (status != "read" || read) && (status != "unread" || !read)
        }.sortedWith(compareBy<StoredTeamConversation>({ Store.parse(store.lastActivity(it)) }, { it.id }).reversed())
        ok(c.page(list) { store.teamConversationJson(it, c.me) })
    }

    // Mark a conversation read for the current user.
    put("api/{team}/team-conversations/{id}/read") { c ->
        val conv = c.teamConversation(c.team())
        store.teamMessagesOf(conv).forEach { if (c.me.id !in it.readBy) it.readBy = it.readBy + c.me.id }
        ok(buildJsonObject { put("message", null as String?) })
    }

    // A conversation's messages, newest first.
    get("api/{team}/team-conversations/{id}/messages") { c ->
        val conv = c.teamConversation(c.team())
        val messages = store.teamMessagesOf(conv).sortedWith(teamMessageOrder.reversed())
        ok(c.page(messages) { store.teamMessageJson(it, conv, c.me) })
    }

    // Create a conversation: {"users":[ids],"type":"direct"} or {"users":[ids],"type":"group","name":"..."}.
    post("api/{team}/team-conversations") { c ->
        val team = c.team()
        val members = store.teamUserIds(team.id)
        val users = ((c.longList("users") ?: emptyList()) + c.me.id).distinct()
        val others = users.filter { it != c.me.id }
        val type = c.str("type")?.lowercase()
        val name = c.str("name")?.trim()
        if (users.any { it !in members }) throw Fail.message("The selected users is invalid.")
        if (others.isEmpty()) throw Fail.message("The users field is required.")
        val existing = when (type) {
            "direct" -> {
                if (others.size != 1) throw Fail.message("A direct conversation has exactly one other user.")
                store.teamConversations.firstOrNull { it.teamId == team.id && it.type == "direct" && it.userIds.toSet() == users.toSet() }
            }
            "group" -> { if (name.isNullOrEmpty()) throw Fail.invalid("name", "The name field is required."); null }
            else -> throw Fail.message("The selected type is invalid.")
        }
        val conv = existing ?: StoredTeamConversation(store.nextId(store.teamConversations.map { it.id }), team.id, type,
            if (type == "group") name else null, users, Store.now()).also { store.teamConversations += it }
        Reply(if (existing == null) 201 else 200,
            buildJsonObject { put("data", JsonArray(listOf(store.teamConversationJson(conv, c.me)))) })
    }

    // Send a message (multipart: message, optional file).
    post("api/{team}/team-conversations/{id}/messages") { c ->
        val conv = c.teamConversation(c.team())
        val text = c.parts["message"]?.text?.trim() ?: ""
        val file = c.parts["file"]?.takeIf { it.bytes.isNotEmpty() }
        if (text.isEmpty() && file == null) throw Fail.message("The message field is required when file is not present.")
        val m = StoredTeamMessage(store.nextId(store.teamMessages.map { it.id }), conv.id, c.me.id, text,
            file?.let { storeMedia(it, "team") }, Store.now(), listOf(c.me.id))
        store.teamMessages += m
        created(store.teamMessageJson(m, conv, c.me))
    }
}
