// Stand-in for the app's REST API, for local runs and tests: login, profile, password, teams, team
// users, push devices and the media files.
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.SecureRandom
import java.util.Base64

/**
 * Registers the account endpoints on Routes; each handler reads the request through its Call,
 * changes StandInServer.store and answers with a Reply of kotlinx JSON. Login checks the client id
 * and secret, then the grant type, then the trimmed e-mail (ignoring case) and the password, and
 * maps a new URL-safe Base64 token of 40 random bytes to the user id in store.tokens. Uploads pass
 * through storeMedia, which keeps the bytes and content type under the prefix, a random token and
 * at most five letters or digits of the extension; media/{name} serves them without a token.
 */
private val store get() = StandInServer.store
private val random = SecureRandom()

fun randomToken(bytes: Int = 40): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

/** Stores an uploaded file under a fresh name and returns that name. */
fun storeMedia(part: Part, prefix: String): String {
    val ext = part.fileName?.substringAfterLast('.', "")?.lowercase()?.filter { it.isLetterOrDigit() }?.take(5)
    val name = "$prefix-${randomToken(9)}" + if (ext.isNullOrEmpty()) "" else ".$ext"
    store.media[name] = Media(part.contentType ?: "application/octet-stream", part.bytes)
    return name
}

fun Routes.accountRoutes() {
    // #1 Login (OAuth password grant).
    post("oauth/token", auth = false) { c ->
        fun oauthError(status: Int, error: String, text: String) = Reply(status, buildJsonObject {
            put("error", error); put("error_description", text); put("message", text)
        })
        val grant = c.str("grant_type", "grantType")
        if (c.str("client_id") != store.client.id || c.str("client_secret") != store.client.secret)
            return@post oauthError(401, "invalid_client", "Client authentication failed")
        if (grant != "password")
            return@post oauthError(400, "unsupported_grant_type",
                "The authorization grant type is not supported by the authorization server.")
        val username = c.str("username")?.trim()
        val user = store.users.firstOrNull { it.email.equals(username, ignoreCase = true) }
        if (user == null || user.password != c.str("password"))
            return@post oauthError(400, "invalid_grant", "The user credentials were incorrect.")
        val token = randomToken()
        store.tokens[token] = user.id
        ok(buildJsonObject { put("access_token", token); put("token_type", "Bearer"); put("expires_in", 31536000) })
    }

    // #12 Profile.
    get("api/profile") { c -> ok(buildJsonObject { put("message", ""); put("data", userJson(c.me)) }) }

    // #14 Profile photo (multipart part profile_img).
    post("api/profile") { c ->
        val part = c.parts["profile_img"]
        when {
            part == null || part.bytes.isEmpty() -> throw Fail.invalid("profile_img", "The profile img field is required.")
            part.contentType?.startsWith("image/") != true -> throw Fail.invalid("profile_img", "The profile img must be an image.")
        }
        c.me.photo = storeMedia(part!!, "profile-${c.me.id}")
        ok(buildJsonObject { put("message", ""); put("data", userJson(c.me)) })
    }

    // #20 Password change: current, password, password_confirmation.
    put("api/password") { c ->
        val current = c.str("current")
        val password = c.str("password") ?: ""
        val errors = Errors()
        errors.check(!current.isNullOrEmpty(), "current", "The current field is required.")
        errors.check(current == null || current == c.me.password, "current", "The current password is incorrect.")
        errors.check(password.isNotEmpty(), "password", "The password field is required.")
        errors.check(password.length >= 8, "password", "The password must be at least 8 characters.")
        errors.check(password == c.str("password_confirmation"), "password", "The password confirmation does not match.")
        if (errors.map.isNotEmpty())
            return@put Reply(422, buildJsonObject {
                put("status", false)
                validation(errors.map).forEach { (k, v) -> put(k, v) }
            })
        c.me.password = password
        ok(buildJsonObject { put("status", true); put("message", "Password updated."); put("errors", null as String?) })
    }

    // #15 Teams of the current user, as a top-level array (Klaxon names).
    get("api/teams") { c ->
        ok(JsonArray(store.teamUsers.filter { it.userId == c.me.id }.mapNotNull { tu ->
            store.teams.firstOrNull { it.id == tu.teamId }?.let { team ->
                val unread = store.contacts.filter { it.teamId == team.id }.count { store.unreadCount(it.id) > 0 }
                buildJsonObject { put("id", team.id); put("team", team.name); put("role", tu.role); put("unreadMessages", unread) }
            }
        }))
    }

    // #13 Team users, paged, search on name or e-mail.
    get("api/{team}/users") { c ->
        val team = c.team()
        val search = c.q("search")
        val users = store.teamUserIds(team.id).mapNotNull { store.user(it) }
            .filter { search == null || it.name.contains(search, true) || it.email.contains(search, true) }
            .sortedBy { it.name.lowercase() }
        ok(c.page(users) { userJson(it)!! })
    }

    // #21 Register a push device: identifier, deviceType, onesignalPlayerID.
    post("api/settings") { c ->
        val identifier = c.str("identifier")
        if (identifier.isNullOrBlank()) throw Fail.invalid("identifier", "The identifier field is required.")
        store.devices.removeAll { it.identifier == identifier }
        store.devices += StoredDevice(c.me.id, identifier, c.str("deviceType", "device_type"),
            c.str("onesignalPlayerID", "onesignal_player_id"))
        ok(buildJsonObject { put("devices", JsonArray(store.devices.filter { it.userId == c.me.id }.map { deviceJson(it) })) })
    }

    // #22 Log out the device: 204.
    delete("api/device") { c ->
        val identifier = c.str("identifier")
        store.devices.removeAll { it.userId == c.me.id && (identifier == null || it.identifier == identifier) }
        Reply(204)
    }

    // Uploaded and seeded files (photos, media messages, origin icons); no token needed.
    get("media/{name}", auth = false) { c ->
        val m = store.media[c.param("name")] ?: throw Fail.notFound()
        Reply(200, bytes = m.bytes, contentType = m.contentType)
    }
}
