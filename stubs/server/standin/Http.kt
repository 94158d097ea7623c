// Stand-in for the app's REST API and realtime server, for local runs and tests: request and reply
// plumbing (routing, query strings, JSON and multipart bodies, Laravel-style pages and errors).
package standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.URLDecoder
import java.net.URLEncoder

/** One incoming request. `user` is set for authenticated routes, `params` holds the {name} path parts. */
class Call(val exchange: HttpExchange, val body: ByteArray) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath
    var params: Map<String, String> = emptyMap()
    var user: StoredUser? = null
    val me: StoredUser get() = user!!

    /** Query parameters, first value wins. A stray "?" also separates (the app can send "?page=2?search=x"). */
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&', '?')
        .filter { it.isNotEmpty() }
        .map { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }
        .reversed().toMap()

    fun param(name: String) = params.getValue(name)
    fun longParam(name: String) = param(name).toLongOrNull() ?: throw Fail.notFound()
    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }

    /** The body as a JSON object; a blank body is an empty object. */
    val json: JsonObject by lazy {
        val text = body.toString(Charsets.UTF_8)
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { kotlinx.serialization.json.Json.parseToJsonElement(text) as JsonObject }
            .getOrElse { throw Fail(400, errorBody("The request body is not a JSON object.")) }
    }
    fun str(vararg keys: String): String? = keys.firstNotNullOfOrNull { k ->
        (json[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    }
    fun long(vararg keys: String): Long? = str(*keys)?.trim()?.toLongOrNull()
    fun bool(key: String): Boolean = str(key)?.toBooleanStrictOrNull() ?: false
    fun longList(key: String): List<Long>? = (json[key] as? JsonArray)?.map {
        it.jsonPrimitive.longOrNull ?: it.jsonPrimitive.content.toLongOrNull() ?: throw Fail.invalid(key, "The $key must be a list of ids.")
    }
    fun stringList(key: String): List<String>? = (json[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    /** multipart/form-data parts by name. */
    val parts: Map<String, Part> by lazy {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1)
            ?: throw Fail(400, errorBody("Expected multipart/form-data."))
        multipart(body, boundary).associateBy { it.name }
    }

    private fun String.decode() = URLDecoder.decode(this, Charsets.UTF_8)
}

class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = bytes.toString(Charsets.UTF_8)
}

class Reply(val status: Int, val json: JsonElement? = null, val bytes: ByteArray? = null,
            val contentType: String = "application/json")

/** Thrown by handlers to answer with an error body. */
class Fail(val status: Int, val body: JsonElement) : RuntimeException(null, null, false, false) {
    companion object {
        fun notFound() = Fail(404, errorBody("Not found."))
        fun invalid(field: String, text: String) = Fail(422, validation(mapOf(field to text)))
        fun message(text: String) = Fail(422, errorBody(text))
    }
}

fun ok(json: JsonElement) = Reply(200, json)
fun created(json: JsonElement) = Reply(201, json)
fun errorBody(message: String) = buildJsonObject { put("message", message) }

/** Laravel's 422 body: the first error as the message, every error under its field. */
fun validation(errors: Map<String, String>): JsonObject = buildJsonObject {
    val more = errors.size - 1
    put("message", errors.values.first() + if (more > 0) " (and $more more error${if (more > 1) "s" else ""})" else "")
    putJsonObject("errors") { errors.forEach { (k, v) -> putJsonArray(k) { add(JsonPrimitive(v)) } } }
}

/** Collects field errors and throws them all at once. */
class Errors {
    val map = linkedMapOf<String, String>()
    fun check(ok: Boolean, field: String, text: String) { if (!ok && field !in map) map[field] = text }
    fun throwIfAny() { if (map.isNotEmpty()) throw Fail(422, validation(map)) }
}

class Route(val method: String, pattern: String, val auth: Boolean, val handler: (Call) -> Reply) {
    private val parts = pattern.trim('/').split('/')
    fun match(method: String, path: String): Map<String, String>? {
        if (method != this.method) return null
        val segs = path.trim('/').split('/')
        if (segs.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        parts.zip(segs).forEach { (p, s) ->
            if (p.startsWith("{")) params[p.trim('{', '}')] = URLDecoder.decode(s, Charsets.UTF_8)
            else if (p != s) return null
        }
        return params
    }
}

class Routes {
    val all = mutableListOf<Route>()
    fun get(p: String, auth: Boolean = true, h: (Call) -> Reply) { all += Route("GET", p, auth, h) }
    fun post(p: String, auth: Boolean = true, h: (Call) -> Reply) { all += Route("POST", p, auth, h) }
    fun put(p: String, h: (Call) -> Reply) { all += Route("PUT", p, true, h) }
    fun patch(p: String, h: (Call) -> Reply) { all += Route("PATCH", p, true, h) }
    fun delete(p: String, h: (Call) -> Reply) { all += Route("DELETE", p, true, h) }
}

/**
 * A Laravel page: data, links (first, last, prev, next; absolute https with ?page=N and the other
 * query parameters of this request) and meta (current_page, from, last_page, path, per_page, to, total).
 */
fun <T> Call.page(items: List<T>, perPage: Int = 10, render: (T) -> JsonElement): JsonObject {
    val per = perPage.coerceAtLeast(1)
    val total = items.size
    val last = maxOf(1, (total + per - 1) / per)
    // Only the leading digits of the page value are read, so "2abc" opens page 2 here. Laravel's
    // paginator treats any page value that is not a whole integer as page 1.
    val current = (query["page"]?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val slice = items.drop((current - 1) * per).take(per)
    val base = StandInServer.BASE_URL + path.trimStart('/')
    val carried = query.filterKeys { it != "page" }.entries
        .joinToString("") { "&" + enc(it.key) + "=" + enc(it.value) }
    fun link(n: Int) = "$base?page=$n$carried"
    return buildJsonObject {
        put("data", buildJsonArray { slice.forEach { add(render(it)) } })
        putJsonObject("links") {
            put("first", link(1)); put("last", link(last))
            // The previous link is clamped to the last page, so a request for page 5 of 2 points
            // back to page 2. Laravel's paginator does not clamp and would link page 4.
            put("prev", if (current > 1) link(minOf(current - 1, last)) else null)
            put("next", if (current < last) link(current + 1) else null)
        }
        putJsonObject("meta") {
            put("current_page", current)
            put("from", if (slice.isEmpty()) null else (current - 1) * per + 1)
            put("last_page", last)
            put("path", base)
            put("per_page", per)
            put("to", if (slice.isEmpty()) null else (current - 1) * per + slice.size)
            put("total", total)
        }
    }
}

private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

/** Splits a multipart/form-data body into its parts. */
fun multipart(body: ByteArray, boundary: String): List<Part> {
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val crlf2 = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
    val parts = mutableListOf<Part>()
    var pos = body.indexOf(delimiter, 0)
    while (pos >= 0) {
        val start = pos + delimiter.size
        if (start + 1 >= body.size || (body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte())) break
        val next = body.indexOf(delimiter, start)
        val headerEnd = body.indexOf(crlf2, start)
        if (next < 0 || headerEnd < 0 || headerEnd > next) break
        val headers = body.copyOfRange(start, headerEnd).toString(Charsets.UTF_8).split("\r\n")
        val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
        val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition.substringAfter(':'))?.groupValues?.get(1)
        val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
        if (name != null) parts += Part(name, fileName, type, body.copyOfRange(headerEnd + 4, maxOf(headerEnd + 4, next - 2)))
        pos = next
    }
    return parts
}

private fun ByteArray.indexOf(needle: ByteArray, from: Int): Int {
    outer@ for (i in from..size - needle.size) {
        for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}
