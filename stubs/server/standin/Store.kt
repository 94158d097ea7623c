// Stand-in for the app's REST API and realtime server, for local runs and tests: the in-memory
// store, loaded from stubs/data/standin-data.json.
package standin

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64

@Serializable data class ClientApp(val id: String, val secret: String)
@Serializable data class StoredUser(val id: Long, var name: String, val email: String, var password: String,
                                    var phone: String? = null, var photo: String? = null)
@Serializable data class StoredTeam(val id: Long, val name: String)
@Serializable data class StoredTeamUser(val teamId: Long, val userId: Long, val role: String)
@Serializable data class StoredLocation(val id: Long, val teamId: Long, val name: String, val address: String? = null,
                                        val latitude: String? = null, val longitude: String? = null, val hasGMB: Boolean = false)
@Serializable data class StoredCampaign(val id: Long, val teamId: Long, val name: String, val type: String? = null,
                                        val image: String? = null)
@Serializable data class StoredTag(val id: Long, val name: String)
@Serializable data class StoredContact(val id: Long, val teamId: Long, var name: String, var phone: String? = null,
                                       var email: String? = null, val source: String? = null,
                                       var tags: List<StoredTag> = emptyList(), var locationIds: List<Long> = emptyList(),
                                       var unsubscribed: Boolean = false)
@Serializable data class StoredTemplate(val id: Long, val teamId: Long, val type: String, val name: String, val text: String)
@Serializable data class StoredInvite(val id: Long, val teamId: Long, val contactId: Long, val locationId: Long,
                                      val campaignId: Long, val userId: Long? = null, var status: String,
                                      val token: String, val origin: String? = "app", val sendAt: String? = null,
                                      var sentAt: String? = null, var acceptedAt: String? = null, var rejectedAt: String? = null)
/** A workflow sequence started from a template (#26); templateId is what the app sends as campaignID. */
@Serializable data class StoredSequence(val id: Long, val teamId: Long, val contactId: Long, val locationId: Long,
                                        val templateId: Long, val userId: Long?, var status: String, val date: String)
@Serializable data class StoredReview(val id: Long, val teamId: Long, val locationId: Long? = null, val inviteId: Long? = null,
                                      val rating: Long, val body: String? = null, val origin: String,
                                      val reviewerName: String? = null, val date: String, val showRatings: Boolean = true,
                                      var reply: String? = null)
@Serializable data class StoredComment(val id: Long, val reviewId: Long, val userId: Long?, val body: String, val date: String)
/** The state of one contact's conversation; status is "Open" or "Close". */
@Serializable data class StoredConversation(val contactId: Long, var status: String = "Open",
                                            var assignedUserIds: List<Long> = emptyList())
/** messageType "from" = sent by an app user (userId), "to" = from the contact; media messages hold the media name in mediaName. */
@Serializable data class StoredMessage(val id: Long, val contactId: Long, val text: String? = null, val messageType: String,
                                       val mediaType: String = "text", val mediaName: String? = null, var read: Boolean = true,
                                       val userId: Long? = null, val date: String, val origin: String = "api",
                                       val webChatName: String? = null)
@Serializable data class StoredDevice(val userId: Long, val identifier: String, val deviceType: String? = null,
                                      val onesignalPlayerID: String? = null)
/** type "direct" or "group". */
@Serializable data class StoredTeamConversation(val id: Long, val teamId: Long, val type: String, val name: String? = null,
                                                val userIds: List<Long>, val createdAt: String)
@Serializable data class StoredTeamMessage(val id: Long, val conversationId: Long, val userId: Long, val text: String = "",
                                           val mediaName: String? = null, val date: String, var readBy: List<Long> = emptyList())
@Serializable data class StoredMedia(val contentType: String, val base64: String)
class Media(val contentType: String, val bytes: ByteArray)

/** The data file's shape. Dates are ISO-8601 with an offset, or relative to the load time: "-45d", "-2d3h", "-20m". */
@Serializable
data class StandInData(
    val client: ClientApp,
    val users: List<StoredUser> = emptyList(),
    val teams: List<StoredTeam> = emptyList(),
    val teamUsers: List<StoredTeamUser> = emptyList(),
    val locations: List<StoredLocation> = emptyList(),
    val campaigns: List<StoredCampaign> = emptyList(),
    val contacts: List<StoredContact> = emptyList(),
    val origins: List<String> = emptyList(),
    val templates: List<StoredTemplate> = emptyList(),
    val invites: List<StoredInvite> = emptyList(),
    val sequences: List<StoredSequence> = emptyList(),
    val reviews: List<StoredReview> = emptyList(),
    val comments: List<StoredComment> = emptyList(),
    val conversations: List<StoredConversation> = emptyList(),
    val messages: List<StoredMessage> = emptyList(),
    val devices: List<StoredDevice> = emptyList(),
    val teamConversations: List<StoredTeamConversation> = emptyList(),
    val teamMessages: List<StoredTeamMessage> = emptyList(),
    val media: Map<String, StoredMedia> = emptyMap()
)

/** Everything the stand-in knows. Handlers run under synchronized(store); tests may read it the same way. */
class Store {
    var client = ClientApp("", "")
    val users = mutableListOf<StoredUser>()
    val teams = mutableListOf<StoredTeam>()
    val teamUsers = mutableListOf<StoredTeamUser>()
    val locations = mutableListOf<StoredLocation>()
    val campaigns = mutableListOf<StoredCampaign>()
    val contacts = mutableListOf<StoredContact>()
    val origins = mutableListOf<String>()
    val templates = mutableListOf<StoredTemplate>()
    val invites = mutableListOf<StoredInvite>()
    val sequences = mutableListOf<StoredSequence>()
    val reviews = mutableListOf<StoredReview>()
    val comments = mutableListOf<StoredComment>()
    val conversations = mutableListOf<StoredConversation>()
    val messages = mutableListOf<StoredMessage>()
    val devices = mutableListOf<StoredDevice>()
    val teamConversations = mutableListOf<StoredTeamConversation>()
    val teamMessages = mutableListOf<StoredTeamMessage>()
    /** Uploaded and seeded files, served at GET /media/{name}. */
    val media = mutableMapOf<String, Media>()
    /** Access token -> user id. */
    val tokens = mutableMapOf<String, Long>()

    /** Replaces the whole content with the data file's, and forgets every token. */
    fun fill(d: StandInData) = synchronized(this) {
        client = d.client
        users.reset(d.users); teams.reset(d.teams); teamUsers.reset(d.teamUsers); locations.reset(d.locations)
        campaigns.reset(d.campaigns); contacts.reset(d.contacts); origins.reset(d.origins); templates.reset(d.templates)
        invites.reset(d.invites.map { it.copy(sendAt = date(it.sendAt), sentAt = date(it.sentAt),
            acceptedAt = date(it.acceptedAt), rejectedAt = date(it.rejectedAt)) })
        sequences.reset(d.sequences.map { it.copy(date = date(it.date)!!) })
        reviews.reset(d.reviews.map { it.copy(date = date(it.date)!!) })
        comments.reset(d.comments.map { it.copy(date = date(it.date)!!) })
        conversations.reset(d.conversations)
        messages.reset(d.messages.map { it.copy(date = date(it.date)!!) })
        devices.reset(d.devices)
        teamConversations.reset(d.teamConversations.map { it.copy(createdAt = date(it.createdAt)!!) })
        teamMessages.reset(d.teamMessages.map { it.copy(date = date(it.date)!!) })
        media.clear()
        d.media.forEach { (name, m) -> media[name] = Media(m.contentType, Base64.getDecoder().decode(m.base64)) }
        tokens.clear()
    }

    private fun <T> MutableList<T>.reset(items: List<T>) { clear(); addAll(items) }

    // Lookups used by the handlers.
    fun user(id: Long?) = users.firstOrNull { it.id == id }
    fun contact(id: Long?) = contacts.firstOrNull { it.id == id }
    fun location(id: Long?) = locations.firstOrNull { it.id == id }
    fun conversation(contactId: Long) = conversations.firstOrNull { it.contactId == contactId }
        ?: StoredConversation(contactId).also { conversations += it }
    fun teamUserIds(teamId: Long) = teamUsers.filter { it.teamId == teamId }.map { it.userId }
    fun nextId(ids: List<Long>) = (ids.maxOrNull() ?: 0) + 1

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val relative = Regex("""^-(?:(\d+)d)?(?:(\d+)h)?(?:(\d+)m)?$""")
        val isoFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")

        fun read(file: File): StandInData = json.decodeFromString(StandInData.serializer(), file.readText())

        fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(isoFormat)
        fun parse(date: String): OffsetDateTime = OffsetDateTime.parse(date)

        /** Resolves a data-file date: relative ("-45d", "-2d3h", "-20m") to now, absolute ones kept as given. */
        fun date(spec: String?): String? {
            val m = spec?.let { relative.matchEntire(it) } ?: return spec
            val (d, h, min) = m.destructured
            return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES)
                .minusDays(d.toLongOrNull() ?: 0).minusHours(h.toLongOrNull() ?: 0)
                .minusMinutes(min.toLongOrNull() ?: 0).format(isoFormat)
        }
    }
}
