// Stand-in for the app's REST API, for local runs and tests: reviews and replies, review origins,
// locations, campaigns, templates, invites, sequences and the dashboard.
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale

private val store get() = StandInServer.store

private fun Call.date(name: String): LocalDate? = q(name)?.let {
    runCatching { LocalDate.parse(it.take(10)) }.getOrElse { throw Fail.invalid(name, "The ${name.replace('_', ' ')} is not a valid date.") }
}

private fun round1(x: Double) = Math.round(x * 10) / 10.0
private fun average(rs: List<StoredReview>) = if (rs.isEmpty()) 0.0 else round1(rs.map { it.rating }.average())
private fun YearMonth.of(r: StoredReview) = YearMonth.from(Store.parse(r.date).withOffsetSameInstant(ZoneOffset.UTC)) == this

fun Routes.reviewRoutes() {
    // #23 Reviews, newest first; filters location_id, campaign_id, from_date, to_date, origin.
    get("api/{team}/reviews") { c ->
        val team = c.team()
        val locationId = c.q("location_id")?.toLongOrNull()
        val campaignId = c.q("campaign_id")?.toLongOrNull()
        val from = c.date("from_date")
        val to = c.date("to_date")
        val origin = c.q("origin")
        val reviews = store.reviews.filter { r ->
            val day = Store.parse(r.date).toLocalDate()
            r.teamId == team.id &&
                (locationId == null || r.locationId == locationId) &&
                (campaignId == null || store.invites.any { it.id == r.inviteId && it.campaignId == campaignId }) &&
                (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to)) &&
                (origin == null || r.origin.equals(origin, true))
        }.sortedWith(compareBy<StoredReview>({ Store.parse(it.date) }, { it.id }).reversed())
        ok(c.page(reviews) { store.reviewJson(it) })
    }

    // #24 Comment on a review: id, commentable_id, user_id, body, commentable_type.
    post("api/{team}/comments") { c ->
        val team = c.team()
        val review = store.reviews.firstOrNull { it.id == c.long("commentable_id") && it.teamId == team.id }
        val body = c.str("body")?.trim()
        val errors = Errors()
        errors.check(review != null, "commentable_id", "The selected commentable id is invalid.")
        errors.check(!body.isNullOrEmpty(), "body", "The body field is required.")
        errors.throwIfAny()
        val comment = StoredComment(store.nextId(store.comments.map { it.id }), review!!.id, c.me.id, body!!, Store.now())
        store.comments += comment
        created(buildJsonObject { put("data", commentJson(comment)) })
    }

    // #25 Reply to the review on its site: {"reply": text} -> 201 with the comment.
    post("api/{team}/review/{reviewId}") { c ->
        val team = c.team()
        val review = store.reviews.firstOrNull { it.id == c.longParam("reviewId") && it.teamId == team.id } ?: throw Fail.notFound()
        val reply = c.str("reply")?.trim()
        if (reply.isNullOrEmpty()) throw Fail.invalid("reply", "The reply field is required.")
        review.reply = reply
        val comment = store.comments.lastOrNull { it.reviewId == review.id && it.body == reply }
            ?: StoredComment(store.nextId(store.comments.map { it.id }), review.id, c.me.id, reply, Store.now())
                .also { store.comments += it }
        ok(commentJson(comment))
    }

    // #19 Review sites of the team's reviews, as a top-level array of strings.
    get("api/{team}/available-origins") { c ->
        val team = c.team()
        val present = store.reviews.filter { it.teamId == team.id }.map { it.origin }.distinct()
        ok(JsonArray((store.origins.filter { it in present } + present.filter { it !in store.origins })
            .map { JsonPrimitive(it) }))
    }

    // Locations of the team, paged (search on name or address).
    get("api/{team}/locations") { c ->
        val team = c.team()
        val search = c.q("search")
        val locations = store.locations.filter { it.teamId == team.id }
            .filter { search == null || it.name.contains(search, true) || it.address?.contains(search, true) == true }
        ok(c.page(locations) { locationJson(it) })
    }

    // Campaigns of the team, paged (search on name).
    get("api/{team}/campaigns") { c ->
        val team = c.team()
        val search = c.q("search")
        val campaigns = store.campaigns.filter { it.teamId == team.id && (search == null || it.name.contains(search, true)) }
        ok(c.page(campaigns) { campaignJson(it) })
    }

    // #27 Templates of a type (default, workflow, public, nps).
    get("api/{team}/templates/{type}") { c ->
        val team = c.team()
        val type = c.param("type").lowercase()
        ok(buildJsonObject {
            put("data", JsonArray(store.templates.filter { it.teamId == team.id && it.type == type }.map { templateJson(it) }))
        })
    }

    // Review invite: location_id, campaign_id, contact_id (strings), override.
    post("api/{team}/invites") { c ->
        val team = c.team()
        val contact = store.contact(c.long("contact_id", "contactId"))?.takeIf { it.teamId == team.id }
        val location = store.location(c.long("location_id", "locationId"))?.takeIf { it.teamId == team.id }
        val campaign = store.campaigns.firstOrNull { it.id == c.long("campaign_id", "campaignId") && it.teamId == team.id }
        if (location == null) throw Fail.message("The selected location is invalid.")
        if (campaign == null) throw Fail.message("The selected campaign is invalid.")
        if (contact == null) throw Fail.message("The selected contact is invalid.")
        val duplicate = store.invites.any { it.contactId == contact.id && it.locationId == location.id && it.campaignId == campaign.id }
        if (duplicate && !c.bool("override"))
            return@post Reply(422, buildJsonObject {
                put("error", "already_sent")
                put("message", "An invite was already sent to this contact for this location and campaign.")
            })
        val invite = StoredInvite(store.nextId(store.invites.map { it.id }), team.id, contact.id, location.id, campaign.id,
            c.me.id, "scheduled", randomToken(16), "app", Store.now())
        store.invites += invite
        created(inviteJson(invite))
    }

    // #26 Start a workflow sequence: locationID, campaignID (a workflow template id), contactID.
    post("api/{team}/sequences") { c ->
        val team = c.team()
        val contact = store.contact(c.long("contactID", "contact_id"))?.takeIf { it.teamId == team.id }
        val location = store.location(c.long("locationID", "location_id"))?.takeIf { it.teamId == team.id }
        val template = store.templates.firstOrNull { it.id == c.long("campaignID", "campaign_id") && it.teamId == team.id }
        if (contact == null) throw Fail.message("The selected contact is invalid.")
        if (location == null) throw Fail.message("The selected location is invalid.")
        if (template == null) throw Fail.message("The selected template is invalid.")
        val sequence = StoredSequence(store.nextId(store.sequences.map { it.id }), team.id, contact.id, location.id,
            template.id, c.me.id, "scheduled", Store.now())
        store.sequences += sequence
        created(store.sequenceJson(sequence))
    }

    // Review sites: one entry per origin with its average (string, one decimal) and count.
    get("api/{team}/dashboard/public-overview") { c ->
        val team = c.team()
        val byOrigin = store.reviews.filter { it.teamId == team.id }.groupBy { it.origin }
        val order = store.origins.filter { it in byOrigin } + byOrigin.keys.filter { it !in store.origins }
        ok(buildJsonObject {
            put("data", JsonArray(order.map { o ->
                val rs = byOrigin.getValue(o)
                buildJsonObject { put("average", String.format(Locale.US, "%.1f", average(rs))); put("label", o); put("data", rs.size) }
            }))
        })
    }

    // The dashboard: trending scores, the last 6 months, the invite funnel.
    get("api/{team}/dashboard/{type}") { c ->
        val team = c.team()
        val reviews = store.reviews.filter { it.teamId == team.id }
        val thisMonth = YearMonth.now(ZoneOffset.UTC)
        val lastMonth = thisMonth.minusMonths(1)
        val inThis = reviews.filter { thisMonth.of(it) }
        val inLast = reviews.filter { lastMonth.of(it) }
        val thisYear = reviews.filter { Store.parse(it.date).withOffsetSameInstant(ZoneOffset.UTC).year == thisMonth.year }
        val change = when {
            inLast.isNotEmpty() -> round1((inThis.size - inLast.size) * 100.0 / inLast.size)
            inThis.isNotEmpty() -> 100.0
            else -> 0.0
        }
        fun general(rs: List<StoredReview>) = buildJsonObject { put("avgScore", average(rs)); put("totalReviews", rs.size) }
        val invites = store.invites.filter { it.teamId == team.id }
        ok(buildJsonObject {
            putJsonObject("trending") {
                putJsonObject("overall") {
                    put("avgScore", average(reviews)); put("totalReviews", reviews.size)
                    put("fromLastMonth", change); put("hasIncreased", inThis.size > inLast.size)
                }
                put("thisMonth", general(inThis)); put("lastMonth", general(inLast)); put("thisYear", general(thisYear))
            }
            put("trendingOverTime", JsonArray((5 downTo 0).map { back ->
                val month = thisMonth.minusMonths(back.toLong())
                val rs = reviews.filter { month.of(it) }
                buildJsonObject {
                    put("interval", month.month.getDisplayName(TextStyle.SHORT, Locale.US))
                    put("reviews", rs.size); put("average", average(rs)); put("month_number", month.monthValue)
                    put("promoter", rs.count { it.rating >= 4 }); put("detractor", rs.count { it.rating <= 2 })
                    put("neutral", rs.count { it.rating == 3L })
                }
            }))
            put("invitesOverview", JsonArray(listOf("total", "scheduled", "opened", "clicked", "failed").map { status ->
                buildJsonObject {
                    put("name", status); put("label", status.replaceFirstChar { it.uppercase() })
                    put("value", if (status == "total") invites.size else invites.count { it.status == status })
                }
            }))
        })
    }
}
