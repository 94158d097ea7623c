// Stand-in for the app's Pusher realtime server, for local runs and tests: Pusher protocol 5 over a
// TLS WebSocket at /app/{key} (connection_established, subscribe, ping/pong, public channels).
package standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.SSLParametersWebSocketServerFactory
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext

class PusherServer(address: InetSocketAddress, tls: SSLContext) : WebSocketServer(address) {
    /** Channel names per open connection. */
    private val subscriptions = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val started = CountDownLatch(1)
    private val socketIds = AtomicLong(1000)
    @Volatile private var failure: Exception? = null

    init {
        isReuseAddr = true
        // TLSv1.2 only: after a TLSv1.3 handshake with a SunJSSE engine, Java-WebSocket 1.4.0 can lose
        // the client's upgrade request and hang.
        val params = tls.defaultSSLParameters.apply { protocols = arrayOf("TLSv1.2") }
        setWebSocketFactory(SSLParametersWebSocketServerFactory(tls, params))
    }

    fun startAndWait() {
        start()
        if (!started.await(10, TimeUnit.SECONDS) || failure != null)
            throw IllegalStateException("realtime stand-in did not start on $address", failure)
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (!handshake.resourceDescriptor.startsWith("/app/")) {
            conn.close(4001, "App key not in path"); return
        }
        subscriptions[conn] = ConcurrentHashMap.newKeySet()
        val data = buildJsonObject { put("socket_id", "${socketIds.incrementAndGet()}.1"); put("activity_timeout", 120) }
        conn.send(frame("pusher:connection_established", null, data.toString()))
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = runCatching { Json.parseToJsonElement(message).jsonObject }.getOrNull() ?: return
        val event = (msg["event"] as? JsonPrimitive)?.contentOrNull
        // The data of a client frame may be an object or a JSON text.
        val data = when (val d = msg["data"]) {
            is JsonObject -> d
            is JsonPrimitive -> d.contentOrNull?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
            else -> null
        }
        val channel = (data?.get("channel") as? JsonPrimitive)?.contentOrNull
        when (event) {
            "pusher:subscribe" -> if (channel != null) {
                subscriptions[conn]?.add(channel)
                conn.send(frame("pusher_internal:subscription_succeeded", channel, "{}"))
            }
            "pusher:unsubscribe" -> if (channel != null) subscriptions[conn]?.remove(channel)
            "pusher:ping" -> conn.send(frame("pusher:pong", null, "{}"))
        }
    }

    /** Sends `event` with `data` (a JSON text, as Pusher sends it) to every subscriber of `channel`. */
    fun push(channel: String, event: String, data: String) {
        subscriptions.forEach { (conn, channels) ->
            if (channel in channels && conn.isOpen) runCatching { conn.send(frame(event, channel, data)) }
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        subscriptions.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) { failure = ex; started.countDown() }
    }

    private fun frame(event: String, channel: String?, data: String) = buildJsonObject {
        put("event", event)
        if (channel != null) put("channel", channel)
        put("data", data)
    }.toString()
}
