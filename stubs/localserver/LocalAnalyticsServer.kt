// Stand-in for the analytics server, which cannot be had here: a small HTTP server on 127.0.0.1
// speaking the SDK's own wire format. It records each parcel with its headers, gives a new
// install a user id, answers attribution from the tracker token it has seen for that user,
// redirects a registered tracker token to its deeplink, and serves the config it was given.
package localserver

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class LocalAnalyticsServer : AutoCloseable {
    /** A request as the server got it; body is the parsed JSON, or null. */
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: Map<String, Any?>?)

    private val moshi = Moshi.Builder().build()
    private val mapAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val trackers = ConcurrentHashMap<String, String>()
    private val userTrackers = ConcurrentHashMap<String, String>()
    private val failuresToGive = AtomicInteger()

    val requests: MutableList<Request> = CopyOnWriteArrayList()

    /** The config served to the SDK, as JSON fields; empty leaves the SDK's defaults. */
    @Volatile
    var config: Map<String, Any?> = emptyMap()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    /** The parcels received, in order. */
    val parcels get() = requests.filter { it.path == "/parcels" && it.body != null }.map { it.body!! }

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** Registers a tracker token whose link opens [deeplink], such as "myapp://promo/1". */
    fun registerTracker(token: String, deeplink: String) {
        trackers[token] = deeplink
    }

    /** The next [count] parcels are refused with a server error. */
    fun failNextParcels(count: Int) = failuresToGive.set(count)

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = Request(
            exchange.requestMethod, path,
            exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") },
            text.takeIf { it.isNotBlank() }?.let { mapAdapter.fromJson(it) }
        )
        requests.add(request)
        val segments = path.trim('/').split('/')
        when {
            path == "/parcels" -> if (failuresToGive.getAndUpdate { maxOf(it - 1, 0) } > 0) {
                respond(exchange, 500, mapOf("error" to "refused"))
            } else {
                respond(exchange, 200, mapOf("userId" to receiveParcel(request.body.orEmpty())))
            }
            segments.size == 5 && segments[0] == "apps" && segments[4] == "attribution" ->
                respond(exchange, 200, userTrackers[segments[3]]?.let {
                    mapOf("status" to "ATTRIBUTED", "trackerToken" to it)
                } ?: mapOf("status" to "NOT_ATTRIBUTED_YET"))
            segments.size == 3 && segments[0] == "apps" && segments[2] == "config" -> respond(exchange, 200, config)
            segments.size == 2 && segments[0] == "tracker" -> trackers[segments[1]]?.let { deeplink ->
                val uri = URI(deeplink)
                val target = deeplink.substringAfter("://")
                exchange.responseHeaders.add("Location", "intent://$target#Intent;scheme=${uri.scheme};end")
                exchange.sendResponseHeaders(302, -1)
            } ?: respond(exchange, 404, mapOf("error" to "unknown tracker"))
            else -> respond(exchange, 404, mapOf("error" to "not found"))
        }
    }

    /**
     * Keeps the user's tracker token from the parcel's header, or from a deeplink launch it
     * carries, and returns the user id: the one sent, or a new one for a new install.
     */
    private fun receiveParcel(parcel: Map<String, Any?>): String {
        val header = parcel["header"] as? Map<*, *>
        val userId = (header?.get("userId") as? String)?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        (header?.get("trackerToken") as? String)?.takeIf { it.isNotEmpty() }?.let { userTrackers[userId] = it }
        (parcel["events"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.forEach { event ->
            if (event["name"] == "deeplinkLaunch") {
                ((event["attributes"] as? Map<*, *>)?.get("metrix_token") as? String)?.let { userTrackers[userId] = it }
            }
        }
        return userId
    }

    private fun respond(exchange: HttpExchange, code: Int, body: Map<String, Any?>) {
        val bytes = mapAdapter.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
