// Stand-in for the app's REST API, for local runs and tests: contacts and the contact conversations
// (inbox, history, sending, read state, status, assignment) plus the realtime events they raise.
package standin

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Registers the contact and conversation endpoints; Call.contact answers not found both for an
 * unknown contact and for one outside the path's team or, with no team, outside the user's teams.
 * applyContact validates every field before it changes anything, and update applies it to a copy,
 * so a rejected body leaves the stored contact as it was. New messages take store.nextId of the
 * existing ids; sent ones are stored read with the sender's id, incoming ones unread and reopening
 * the conversation, and both are published on mobile.contact.{id}. The inbox keeps each contact's
 * latest message by messageOrder, newest first.
 */
private val store get() = StandInServer.store
private val phonePattern = Regex("""^\+?[0-9 ().\-]{7,20}$""")
private val emailPattern = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")

/** The contact of the path, which must belong to `teamId` (or to one of the user's teams when null). */
private fun Call.contact(id: Long, teamId: Long?): StoredContact {
    val contact = store.contact(id) ?: throw Fail.notFound()
    val allowed = if (teamId != null) contact.teamId == teamId
                  else store.teamUsers.any { it.teamId == contact.teamId && it.userId == me.id }
    if (!allowed) throw Fail.notFound()
    return contact
}

/** Publishes a contact message on mobile.contact.{id} as {"message": Message}. */
fun publishMessage(m: StoredMessage, event: String) {
    val data = buildJsonObject { put("message", store.messageJson(m)) }
    StandInServer.publish("mobile.contact.${m.contactId}", event, data.toString())
}

/** Validates a ContactPost body (Klaxon names, or the snake_case ones) and applies it to `target`. */
private fun Call.applyContact(target: StoredContact, teamId: Long) {
    val name = str("name")?.trim()
    val phone = str("phoneNumber", "phone_number")?.trim()?.takeIf { it.isNotEmpty() }
    val email = str("email")?.trim()?.takeIf { it.isNotEmpty() }
    val locationIds = (stringList("locations") ?: stringList("trip_ids"))?.map { it.toLongOrNull() }
    val errors = Errors()
    errors.check(!name.isNullOrEmpty(), "name", "The name field is required.")
    errors.check(phone == null || (phonePattern.matches(phone) && phone.count { it.isDigit() } >= 7),
        "phone_number", "The phone number format is invalid.")
    errors.check(email == null || emailPattern.matches(email), "email", "The email must be a valid email address.")
    errors.throwIfAny()
    // Errors has no locations key and the app parses contact replies strictly: message only.
    if (locationIds != null && !locationIds.all { id -> store.locations.any { it.id == id && it.teamId == teamId } })
        throw Fail.message("The selected locations is invalid.")
    target.name = name!!
    target.phone = phone
    target.email = email
    if (locationIds != null) target.locationIds = locationIds.filterNotNull()
}

private fun Call.storeMessage(contact: StoredContact, text: String?, type: String, mediaType: String = "text",
                              mediaName: String? = null): StoredMessage {
    val m = StoredMessage(store.nextId(store.messages.map { it.id }), contact.id, text, type, mediaType, mediaName,
        read = type == "from", userId = if (type == "from") me.id else null, date = Store.now())
    store.messages += m
    return m
}

fun Routes.contactRoutes() {
    // #2 Contacts of the team, paged by per_page (default 10), search on name, phone or e-mail.
    get("api/{team}/contacts") { c ->
        val team = c.team()
        val search = c.q("search")
        val perPage = c.q("per_page")?.toIntOrNull()?.coerceIn(1, 1000) ?: 10
        val contacts = store.contacts.filter { it.teamId == team.id }
            .filter { search == null || listOfNotNull(it.name, it.phone, it.email).any { f -> f.contains(search, true) } }
            .sortedBy { it.name.lowercase() }
        ok(c.page(contacts, perPage) { store.contactJson(it) })
    }

    // #4 Create a contact: the bare Contact.
    post("api/{team}/contacts") { c ->
        val team = c.team()
        val contact = StoredContact(store.nextId(store.contacts.map { it.id }), team.id, "", source = "app")
        c.applyContact(contact, team.id)
        store.contacts += contact
        created(store.contactJson(contact))
    }

    // #5 Update a contact.
    put("api/{team}/contacts/{id}/update") { c ->
        val team = c.team()
        val contact = c.contact(c.longParam("id"), team.id)
        val copy = contact.copy()
        c.applyContact(copy, team.id)
        contact.name = copy.name; contact.phone = copy.phone; contact.email = copy.email; contact.locationIds = copy.locationIds
        ok(store.contactJson(contact))
    }

    // #6 Unread counters: conversations with unread messages, all and assigned to the current user.
    get("api/{team}/my-messages-and-all-messages-count") { c ->
        val team = c.team()
        val unread = store.contacts.filter { it.teamId == team.id && store.unreadCount(it.id) > 0 }
        val mine = unread.count { c.me.id in store.conversation(it.id).assignedUserIds }
        ok(buildJsonObject { put("my_messages_count", mine); put("all_messages_count", unread.size) })
    }

    // #7 Inbox: the latest message of each conversation, newest first.
    get("api/{team}/messages") { c ->
        val team = c.team()
        val status = c.q("status")?.lowercase()
        val mine = c.q("mine") == "true"
        val unreadOnly = c.q("unreadOnly") == "true"
        val search = c.q("search")
        val rows = store.contacts.filter { it.teamId == team.id }.mapNotNull { contact ->
            val history = store.messages.filter { it.contactId == contact.id }
            val latest = history.maxWithOrNull(messageOrder) ?: return@mapNotNull null
            val conversation = store.conversation(contact.id)
            val keep = (status == null || conversation.status.lowercase() == status) &&
                (!mine || c.me.id in conversation.assignedUserIds) &&
                (!unreadOnly || store.unreadCount(contact.id) > 0) &&
                (search == null || listOfNotNull(contact.name, contact.phone, contact.email).any { it.contains(search, true) } ||
                    history.any { it.mediaName == null && it.text?.contains(search, true) == true })
            if (keep) latest else null
        }.sortedWith(messageOrder.reversed())
        ok(c.page(rows) { store.messageJson(it) })
    }

    // #8 Open or close a conversation.
    put("api/{team}/contacts/{contactId}/messages") { c ->
        val team = c.team()
        val contact = c.contact(c.longParam("contactId"), team.id)
        val status = c.str("status")
        if (status != "Open" && status != "Close") throw Fail.invalid("status", "The selected status is invalid.")
        store.conversation(contact.id).status = status
        ok(buildJsonObject { put("message", null as String?); put("errors", null as String?) })
    }

    // #11 Delete a conversation's messages.
    delete("api/{team}/contacts/{contactId}/messages") { c ->
        val team = c.team()
        val contact = c.contact(c.longParam("contactId"), team.id)
        store.messages.removeAll { it.contactId == contact.id }
        store.conversations.removeAll { it.contactId == contact.id }
        ok(buildJsonObject { put("message", null as String?) })
    }

    // #9 (= #18) A conversation's history, newest first.
    get("api/{team}/contact/{contactId}/messages") { c ->
        val team = c.team()
        val contact = c.contact(c.longParam("contactId"), team.id)
        val history = store.messages.filter { it.contactId == contact.id }.sortedWith(messageOrder.reversed())
        ok(c.page(history) { store.messageJson(it) })
    }

    // #10 Assign team users to a conversation: {"assignedUsers":[ids]}.
    post("api/assigned-users/{contactId}") { c ->
        val contact = c.contact(c.longParam("contactId"), null)
        val ids = c.longList("assignedUsers") ?: c.longList("assigned_users") ?: emptyList()
        val members = store.teamUserIds(contact.teamId)
        if (ids.any { it !in members }) throw Fail.invalid("assignedUsers", "The selected assigned users is invalid.")
        store.conversation(contact.id).assignedUserIds = ids.distinct()
        ok(buildJsonObject { put("success", "true") })
    }

    // #16 Send a message (multipart: contact, to_phone or facebook_page, text, file).
    post("api/{team}/messages") { c ->
        val team = c.team()
        val p = c.parts
        val text = p["text"]?.text?.takeIf { it.isNotBlank() }
        val file = p["file"]?.takeIf { it.bytes.isNotEmpty() }
        val contact = p["contact"]?.text?.trim()?.toLongOrNull()?.let { store.contact(it) }?.takeIf { it.teamId == team.id }
        val toPhone = p["to_phone"]?.text?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        val mediaType = file?.contentType?.let {
            when {
                it.startsWith("image/") -> "image"
                it.startsWith("video/") -> "video"
                it == "application/pdf" -> "pdf"
                else -> null
            }
        }
        val errors = Errors()
        errors.check(contact != null, "contact", "The selected contact is invalid.")
        errors.check(text != null || file != null, "text", "The text field is required when file is not present.")
        errors.check(p["facebook_page"] != null || toPhone != null, "to_phone", "The to phone field is required when facebook page is not present.")
        errors.check(file == null || mediaType != null, "file", "The file must be a file of type: jpeg, png, gif, mp4, pdf.")
        errors.throwIfAny()
        val sent = mutableListOf<StoredMessage>()
        if (text != null) sent += c.storeMessage(contact!!, text, "from")
        if (file != null) sent += c.storeMessage(contact!!, null, "from", mediaType!!, storeMedia(file, "message"))
        sent.forEach { publishMessage(it, "message.sent") }
        created(store.messageJson(sent.last()))
    }

    // #17 Mark a contact's messages read.
    patch("api/{team}/messages-mark-as-read/{contactId}") { c ->
        val team = c.team()
        val contact = c.contact(c.longParam("contactId"), team.id)
        store.messages.filter { it.contactId == contact.id }.forEach { it.read = true }
        ok(buildJsonObject { put("message", null as String?) })
    }

    // Not part of the app's API: a contact writes in (stored unread, published as message.received).
    post("standin/contacts/{contactId}/incoming", auth = false) { c ->
        val contact = store.contact(c.longParam("contactId")) ?: throw Fail.notFound()
        val text = c.str("text")?.takeIf { it.isNotBlank() } ?: throw Fail.invalid("text", "The text field is required.")
        val m = StoredMessage(store.nextId(store.messages.map { it.id }), contact.id, text, "to", read = false, date = Store.now())
        store.messages += m
        store.conversation(contact.id).status = "Open"
        publishMessage(m, "message.received")
        created(store.messageJson(m))
    }
}
