// Stand-in for the app's REST API (Laravel-style, HTTPS on 127.0.0.1:18443) and its Pusher realtime
// server (WSS on 127.0.0.1:18444), for local runs and tests. The data comes from
// stubs/data/standin-data.json (system property standin.data), the key pair from the PKCS12 file
// named by system property standin.keystore (password changeit, alias standin).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    const val HTTPS_PORT = 18443
    const val WSS_PORT = 18444
    const val BASE_URL = "https://127.0.0.1:$HTTPS_PORT/"

    /** Everything the server knows; handlers change it under synchronized(store). */
    val store = Store()

    private var https: HttpsServer? = null
    private var pool: ExecutorService? = null
    private var pusher: PusherServer? = null
    private val routes = Routes().apply { accountRoutes(); contactRoutes(); reviewRoutes(); teamChatRoutes() }

    /**
     * Starts both servers, loading the data file on the first start; a restart keeps the store
     * and its tokens. Does nothing when they already run.
     */
    @Synchronized
    fun start() {
        if (https != null) return
        if (store.users.isEmpty()) reset()
        val tls = serverTls()
        try {
            pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "standin-https").apply { isDaemon = true } }
            https = HttpsServer.create(InetSocketAddress("127.0.0.1", HTTPS_PORT), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = pool
                createContext("/") { handle(it) }
                start()
            }
            pusher = PusherServer(InetSocketAddress("127.0.0.1", WSS_PORT), tls).also { it.startAndWait() }
        } catch (e: Exception) {
            stop(); throw e
        }
    }

    @Synchronized
    fun stop() {
        // Closing the open connections can race the socket server's own shutdown; it is down either way.
        runCatching { pusher?.stop(1000) }; pusher = null
        https?.stop(0); https = null
        pool?.shutdownNow(); pool = null
    }

    /** Reloads the data file into the store and forgets every token; the servers keep running. */
    fun reset() {
        val file = File(System.getProperty("standin.data") ?: "stubs/data/standin-data.json")
        store.fill(Store.read(file))
    }

    /** Sends a Pusher event to every connection subscribed to `channel`; `data` is a JSON text. */
    fun publish(channel: String, event: String, data: String) { pusher?.push(channel, event, data) }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Stand-in API on $BASE_URL, realtime on wss://127.0.0.1:$WSS_PORT/ (Ctrl-C stops)")
        CountDownLatch(1).await()
    }

    private fun serverTls(): SSLContext {
        val password = "changeit".toCharArray()
        val file = File(System.getProperty("standin.keystore") ?: error("system property standin.keystore is not set"))
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val call = Call(ex, ex.requestBody.use { it.readBytes() })
            dispatch(call)
        } catch (f: Fail) {
            Reply(f.status, f.body)
        } catch (e: Exception) {
            Reply(500, errorBody("Server Error: ${e.javaClass.simpleName}: ${e.message}"))
        }
        try {
            val bytes = reply.bytes ?: reply.json?.toString()?.toByteArray()
            if (bytes == null) {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.responseHeaders.add("Content-Type", reply.contentType)
                ex.sendResponseHeaders(reply.status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(call: Call): Reply {
        var params: Map<String, String>? = null
        val route = routes.all.firstOrNull { r -> r.match(call.method, call.path)?.also { params = it } != null }
            ?: throw Fail.notFound()
        call.params = params!!
        return synchronized(store) {
            if (route.auth) {
                val token = call.exchange.requestHeaders.getFirst("Authorization")
                    ?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
                call.user = store.user(store.tokens[token]) ?: throw Fail(401, errorBody("Unauthenticated."))
            }
            route.handler(call)
        }
    }
}

/** The {team} of the path, which must be one of the current user's teams. */
fun Call.team(): StoredTeam {
    val team = StandInServer.store.teams.firstOrNull { it.id.toString() == param("team") } ?: throw Fail.notFound()
    if (StandInServer.store.teamUsers.none { it.teamId == team.id && it.userId == me.id })
        throw Fail(403, errorBody("This action is unauthorized."))
    return team
}
