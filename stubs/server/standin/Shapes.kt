// Stand-in for the app's REST API and realtime server, for local runs and tests: the JSON shapes of
// the app's models (kotlinx keys, i.e. @SerialName or the property name), built from store records.
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** put() for a value that may be null (written as JSON null). */
fun JsonObjectBuilder.put(key: String, value: JsonElement?): JsonElement? = put(key, value ?: JsonNull)

fun mediaUrl(name: String?): String? = when {
    name == null -> null
    name.startsWith("http") -> name
    else -> StandInServer.BASE_URL + "media/" + name
}

/** User: id, name, email, photo_url, phone. */
fun userJson(u: StoredUser?): JsonObject? = u?.let {
    buildJsonObject {
        put("id", it.id); put("name", it.name); put("email", it.email)
        put("photo_url", mediaUrl(it.photo)); put("phone", it.phone)
    }
}

/** Location: the Address keys plus hasGMB. */
fun locationJson(l: StoredLocation): JsonObject = buildJsonObject {
    put("id", l.id); put("name", l.name); put("address", l.address)
    put("latitude", l.latitude); put("longitude", l.longitude); put("hasGMB", l.hasGMB)
}

/** Contact: exactly the model's keys but message/errors/isSelected/isEmpty (the contacts parser is strict). */
fun Store.contactJson(c: StoredContact): JsonObject = buildJsonObject {
    put("id", c.id); put("name", c.name); put("phone_number", c.phone); put("email", c.email)
    put("source", c.source)
    put("tags", buildJsonArray { c.tags.forEach { t -> add(buildJsonObject { put("id", t.id); put("name", t.name) }) } })
    put("locations", buildJsonArray { c.locationIds.mapNotNull { location(it) }.forEach { add(locationJson(it)) } })
    put("unsubscribed", c.unsubscribed)
}

fun Store.unreadCount(contactId: Long) = messages.count { it.contactId == contactId && it.messageType == "to" && !it.read }

/** Message, with the conversation's contact, status, unread_count and assigned_users filled. */
fun Store.messageJson(m: StoredMessage): JsonObject {
    val contact = contact(m.contactId)
    val conversation = conversation(m.contactId)
    return buildJsonObject {
        put("id", m.id)
        put("date_sent", m.date)
        put("text", if (m.mediaName != null) mediaUrl(m.mediaName) else m.text)
        put("read", m.read)
        put("direction", if (m.messageType == "from") "outbound" else "inbound")
        put("unread_count", unreadCount(m.contactId))
        put("status", conversation.status)
        put("origin", m.origin)
        put("message_type", m.messageType)
        put("web_chat_name", m.webChatName)
        put("media_type", m.mediaType)
        put("contact", contact?.let { contactJson(it) })
        put("team_id", contact?.teamId)
        put("contact_id", m.contactId)
        put("assigned_users", JsonArray(conversation.assignedUserIds.mapNotNull { userJson(user(it)) }))
        put("user", userJson(user(m.userId)))
    }
}

/** Invite (ids of contact, location and campaign as strings). */
fun inviteJson(i: StoredInvite): JsonObject = buildJsonObject {
    put("id", i.id); put("token", i.token); put("origin", i.origin)
    put("send_at", i.sendAt); put("sent_at", i.sentAt)
    put("contact_id", i.contactId.toString()); put("location_id", i.locationId.toString())
    put("user_id", i.userId); put("status", i.status); put("campaign_id", i.campaignId.toString())
    put("accepted_at", i.acceptedAt); put("rejected_at", i.rejectedAt); put("image", null as String?)
}

/** A sequence answers in the Invite shape; campaign_id carries the template id the app sent. */
fun Store.sequenceJson(s: StoredSequence): JsonObject = buildJsonObject {
    put("id", s.id); put("token", null as String?); put("origin", "sequence")
    put("send_at", s.date); put("sent_at", null as String?)
    put("contact_id", s.contactId.toString()); put("location_id", s.locationId.toString())
    put("user_id", s.userId); put("status", s.status); put("campaign_id", s.templateId.toString())
    put("accepted_at", null as String?); put("rejected_at", null as String?); put("image", null as String?)
}

/** Comment: id, commentable_id, user_id, body, commentable_type, message. */
fun commentJson(c: StoredComment): JsonObject = buildJsonObject {
    put("id", c.id); put("commentable_id", c.reviewId); put("user_id", c.userId); put("body", c.body)
    put("commentable_type", "reviews"); put("message", null as String?)
}

fun Store.reviewJson(r: StoredReview): JsonObject = buildJsonObject {
    put("id", r.id); put("rating", r.rating); put("body", r.body); put("origin", r.origin)
    put("reviewer_name", r.reviewerName); put("review_date", r.date); put("show_ratings", r.showRatings)
    put("url_icon", if (media.containsKey("origin-${r.origin}.png")) mediaUrl("origin-${r.origin}.png") else null)
    put("invite", invites.firstOrNull { it.id == r.inviteId }?.let { inviteJson(it) })
    put("location", location(r.locationId)?.let { locationJson(it) })
    put("comments", JsonArray(comments.filter { it.reviewId == r.id }.sortedBy { it.id }.map { commentJson(it) }))
}

fun campaignJson(c: StoredCampaign): JsonObject = buildJsonObject {
    put("id", c.id); put("name", c.name); put("type", c.type); put("image", mediaUrl(c.image))
}

fun templateJson(t: StoredTemplate): JsonObject = buildJsonObject { put("id", t.id); put("name", t.name); put("text", t.text) }

fun deviceJson(d: StoredDevice): JsonObject = buildJsonObject {
    put("identifier", d.identifier); put("device_type", d.deviceType); put("onesignal_player_id", d.onesignalPlayerID)
}

fun teamChatType(c: StoredTeamConversation) = if (c.type == "group") "group_messages" else "direct_messages"

fun Store.teamMessagesOf(c: StoredTeamConversation) = teamMessages.filter { it.conversationId == c.id }

fun teamMessageText(m: StoredTeamMessage): String = listOfNotNull(m.text.ifBlank { null }, mediaUrl(m.mediaName)).joinToString("\n")

/** A team conversation as a TeamChatMessage, seen by `viewer`. */
fun Store.teamConversationJson(c: StoredTeamConversation, viewer: StoredUser): JsonObject {
    val last = teamMessagesOf(c).maxWithOrNull(teamMessageOrder)
    return buildJsonObject {
        put("users", JsonArray(c.userIds.mapNotNull { userJson(user(it)) }))
        put("team_conversation_id", c.id)
        put("type", teamChatType(c))
        put("teamMessage", last?.let { teamMessageText(it) } ?: "")
        put("read", teamMessagesOf(c).all { viewer.id in it.readBy })
        put("name", if (c.type == "group") c.name else null)
        put("created_at", last?.date ?: c.createdAt)
        put("last_message_sent_by", last?.let { userJson(user(it.userId)) })
        put("user", if (c.type == "direct") userJson(user(c.userIds.firstOrNull { it != viewer.id })) else null)
    }
}

/** One team chat message as a TeamChatMessage. */
fun Store.teamMessageJson(m: StoredTeamMessage, c: StoredTeamConversation, viewer: StoredUser): JsonObject = buildJsonObject {
    put("users", JsonArray(c.userIds.mapNotNull { userJson(user(it)) }))
    put("team_conversation_id", c.id)
    put("type", teamChatType(c))
    put("teamMessage", teamMessageText(m))
    put("read", viewer.id in m.readBy)
    put("name", if (c.type == "group") c.name else null)
    put("created_at", m.date)
    put("last_message_sent_by", userJson(user(m.userId)))
    put("user", userJson(user(m.userId)))
}

/** Oldest-first order by date, then id; reverse it for newest-first lists. */
val messageOrder = compareBy<StoredMessage>({ Store.parse(it.date) }, { it.id })
val teamMessageOrder = compareBy<StoredTeamMessage>({ Store.parse(it.date) }, { it.id })
