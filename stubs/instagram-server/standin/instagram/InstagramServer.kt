// Stand-in for Instagram's private API server, for runs and tests on this machine: a JDK HTTP
// server on a loopback port that serves the endpoints instalib calls from instagram-data.json.
// Lists are paged PAGE_SIZE at a time through max_id; an unknown account or story gives 404.
package standin.instagram

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class InstagramServer {
    private val data = JsonParser().parse(javaClass.getResourceAsStream("instagram-data.json")!!.reader()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl = "http://${server.address.hostString}:${server.address.port}/api/v1/"

    /** The path and query of every request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    init {
        server.createContext("/api/v1/") { exchange ->
            requests.add(exchange.requestURI.toString())
            val path = exchange.requestURI.path.removePrefix("/api/v1/").trimEnd('/')
            val maxId = exchange.requestURI.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("max_id=") }?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            respond(exchange, route(path, maxId))
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun account(id: String) = data.getAsJsonObject("accounts").getAsJsonObject(id)

    private fun route(path: String, maxId: String?): JsonElement? {
        val parts = path.split('/')
        val current = data.get("current_user").asString
        return when {
            path == "accounts/current_user" -> single("user", account(current)?.get("user"))
            path == "feed/liked" -> page("items", account(current)?.getAsJsonArray("liked"), maxId)
            parts.size == 3 && parts[0] == "users" && parts[2] == "info" -> single("user", account(parts[1])?.get("user"))
            parts.size == 3 && parts[0] == "friendships" -> page("users", account(parts[1])?.getAsJsonArray(parts[2]), maxId)
            parts.size == 3 && parts[0] == "feed" && parts[1] == "user" -> page("items", account(parts[2])?.getAsJsonArray("media"), maxId)
            parts.size == 4 && parts[3] == "reel_media" -> single("items", account(parts[2])?.get("stories"))
            parts.size == 3 && parts[0] == "usertags" -> page("items", account(parts[1])?.getAsJsonArray("tagged"), maxId)
            parts.size == 3 && parts[2] == "list_reel_media_viewer" ->
                page("users", data.getAsJsonObject("story_viewers").getAsJsonArray(parts[1]), maxId)
            else -> null
        }
    }

    private fun single(name: String, value: JsonElement?) = value?.let { JsonObject().apply { add(name, it) } }

    private fun page(name: String, list: JsonArray?, maxId: String?): JsonObject? {
        list ?: return null
        val start = maxId?.toIntOrNull() ?: 0
        val end = minOf(start + PAGE_SIZE, list.size())
        return JsonObject().apply {
            add(name, JsonArray().apply { for (i in start until end) add(list[i]) })
            addProperty("more_available", end < list.size())
            if (end < list.size()) addProperty("next_max_id", end.toString())
        }
    }

    private fun respond(exchange: HttpExchange, body: JsonElement?) {
        // media addresses in the data point at this server
        val bytes = (body?.toString()?.replace("{base}", baseUrl) ?: "{\"status\":\"fail\"}").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /**
         * Two items a page is far fewer than Instagram returns, so even short lists in the data
         * span several pages.
         */
        const val PAGE_SIZE = 2

        /** Starts a stand-in and points instalib's base-address setting at it. */
        fun start() = InstagramServer().also { System.setProperty("instalib.baseUrl", it.baseUrl) }
    }
}
