/*
 * Stand-in for the taxi service's server, for local runs and tests: the HTTP side. It answers the
 * app's /ajax/<name>.php requests (urlencoded GET query or POST body, any Content-Type) and the
 * pages under "/", always from its state and the request. Replies are HTTP 200 with a JSON object
 * unless the client reads text or an image; flags are "1", numbers are numeric strings.
 */
package standin.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** The request's fields in the order sent; the client sends several under the empty key "". */
class Req(val pairs: List<Pair<String, String>>, val base: String) {
    operator fun get(key: String): String? = pairs.firstOrNull { it.first == key }?.second
    fun all(key: String) = pairs.filter { it.first == key }.map { it.second }
    fun int(key: String) = get(key)?.trim()?.toIntOrNull()
    fun double(key: String) = get(key)?.trim()?.toDoubleOrNull()
    /** the n-th (0-based) value sent under the empty key */
    fun unnamed(n: Int) = all("").getOrNull(n)
}

sealed class Reply {
    class Json(val obj: JsonObject, val status: Int = 200) : Reply()
    class Text(val text: String, val type: String = "text/plain") : Reply()
    class Png(val bytes: ByteArray) : Reply()
    class Redirect(val to: String) : Reply()
}

fun json(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> put(k, v) } }

fun JsonObject.put(key: String, v: Any?) = when (v) {
    null -> {}
    is JsonElement -> add(key, v)
    is Number -> addProperty(key, v)
    else -> addProperty(key, v.toString())
}

fun plain(items: List<Any>) = JsonArray().apply { items.forEach { if (it is JsonObject) add(it) else add(it.toString()) } }

/** Prices and coordinates as the numeric strings the client parses with toFloat()/toDouble(). */
fun num(d: Double): String = if (d == Math.rint(d) && Math.abs(d) < 1e12) d.toLong().toString() else "%.6f".format(java.util.Locale.ROOT, d).trimEnd('0')

class StandInServer(
    private val port: Int = 8281,
    stepMillis: Long = 20_000,
    private val log: (String) -> Unit = { println("[stand-in] $it") }
) {
    val state = State(stepMillis, log)
    private var http: HttpServer? = null

    private val routes: Map<String, (Req) -> Reply> = mapOf(
        "get_cities" to { r -> state.cities(r) },
        "get_city_by_lonlat" to { r -> state.cityByLonLat(r) },
        "get_address_by_lonlat" to { r -> state.addressByLonLat(r) },
        "get_adres_new" to { r -> state.autocomplete(r) },
        "check_adres_new" to { r -> state.checkAddress(r) },
        "get_user_addresses" to { r -> state.userAddresses(r) },
        "remove_user_address" to { r -> state.removeUserAddress(r) },
        "get_route" to { r -> state.route(r) },
        "get_nearest_drivers" to { r -> state.nearestDrivers(r) },
        "get_distance" to { r -> state.distance(r) },
        "get_login_session" to { r -> state.login.session(r) },
        "login_captcha" to { r -> state.login.captcha(r) },
        "login_request_code" to { r -> state.login.requestCode(r) },
        "login_check_code" to { r -> state.login.checkCode(r) },
        "get_accounting" to { r -> state.login.accounting(r) },
        "activate_promo" to { r -> state.login.activatePromo(r) },
        "add_card" to { r -> state.login.addCard(r) },
        "delete_card" to { r -> state.login.deleteCard(r) },
        "add_order" to { r -> state.orders.add(r, false) },
        "edit_order" to { r -> state.orders.add(r, true) },
        "get_current_orders" to { r -> state.orders.list(r) },
        "cancel_order" to { r -> state.orders.cancel(r) },
        "send_feedback" to { r -> state.orders.feedback(r) },
        "get_receipts" to { r -> state.orders.receipts(r) },
        "push_status" to { r -> state.orders.pushStatus(r) }
    )

    fun start() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> serve(ex) }
        server.start()
        http = server
        log("listening on http://127.0.0.1:$port")
    }

    /** Stops at once and frees the port. */
    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val raw = listOfNotNull(ex.requestURI.rawQuery, body.ifEmpty { null }).joinToString("&")
            val pairs = raw.split('&').filter { it.isNotEmpty() }.map {
                val i = it.indexOf('=')
                if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
            }
            val req = Req(pairs, "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"))
            val path = ex.requestURI.path
            val name = Regex("^/ajax/(\\w+)\\.php$").find(path)?.groupValues?.get(1)
            synchronized(state) {
                when {
                    name != null -> routes[name]?.invoke(req) ?: Reply.Json(json("error" to "unknown method $name"), 404)
                    path.startsWith("/card") || path == "/finish.html" -> state.login.cardPage(path, ex.requestMethod, req)
                                        else -> state.page(req)
                }
            }
        } catch (e: Exception) {
            log("error on ${ex.requestURI}: $e")
            Reply.Json(json("error" to (e.message ?: e.toString())), 500)
        }
        when (reply) {
            is Reply.Json -> send(ex, reply.status, "application/json; charset=utf-8", gson.toJson(reply.obj).toByteArray())
            is Reply.Text -> send(ex, 200, reply.type + "; charset=utf-8", reply.text.toByteArray())
            is Reply.Png -> send(ex, 200, "image/png", reply.bytes)
            is Reply.Redirect -> { ex.responseHeaders.add("Location", reply.to); send(ex, 303, "text/plain", ByteArray(0)) }
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private companion object {
        val gson = GsonBuilder().disableHtmlEscaping().create()
    }
}
