/*
 * Stand-in for the vendor's backend, which cannot be reached here: the dashboard and shop API
 * hosts (staging or not) that NetworkService calls, the error-report (Sentry store) endpoint, and
 * the logo images. It runs on the JDK's HttpServer on 127.0.0.1 and a free port; NetworkService is
 * pointed at it by the JVM system property boxo.host. Clients, miniapps, their settings and the
 * valid auth codes come from stubs/miniapps.json; consents, tokens, tracked events and error
 * reports are kept in memory and exposed to tests.
 */
package io.boxo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class BoxoBackend(private val dir: File = File("stubs")) {
    /** One received request: method, path, decoded query parameters, headers and raw body. */
    class Received(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

    private val data = JSONObject(File(dir, "miniapps.json").readText()).getJSONObject("clients")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl = "http://127.0.0.1:${server.address.port}"
    val requests = CopyOnWriteArrayList<Received>()
    /** Consents given through authorize, as "clientId/appId/userReference". */
    val consents: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Tokens issued through authorize, to the consent they were issued for. */
    val tokens = ConcurrentHashMap<String, String>()
    /** Analytics events (session and transaction) whose hash matched. */
    val events = CopyOnWriteArrayList<JSONObject>()
    val errorReports = CopyOnWriteArrayList<JSONObject>()

    /** App ids of every miniapp in the data, for all clients. */
    val appIds: List<String> get() = data.keys().asSequence().flatMap { miniapps(it).map { app -> app.getString("app_id") } }.toList()

    /** An auth code that authorize accepts: the first one the data gives the first client. */
    val validAuthCode: String get() = data.getJSONObject(data.keys().next()).getJSONArray("auth_codes").getString(0)

    init {
        server.createContext("/") { exchange ->
            val received = Received(
                exchange.requestMethod,
                exchange.requestURI.path,
                (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
                },
                exchange.requestHeaders.mapValues { it.value.joinToString(",") },
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            )
            requests.add(received)
            runCatching { handle(exchange, received) }.onFailure {
                reply(exchange, 500, JSONObject().put("message", it.toString()))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Forgets what was received and given, so a test starts from the data alone. */
    fun reset() {
        requests.clear(); consents.clear(); tokens.clear(); events.clear(); errorReports.clear()
    }

    private fun handle(exchange: HttpExchange, r: Received) {
        val path = r.path
        when {
            path == "/api/v1/partner/miniapps/approved_miniapps/" -> {
                val client = r.query["client_id"] ?: ""
                if (!data.has(client)) return notFound(exchange, "Client $client not found.")
                val list = JSONArray()
                miniapps(client).forEach { app ->
                    list.put(JSONObject().put("app_id", app.getString("app_id")).put("name", app.getString("name"))
                        .put("long_description", app.optString("long_description")).put("logo", absolute(app.optString("logo")))
                        .put("category", app.optString("category")))
                }
                reply(exchange, 200, list)
            }
            path.startsWith("/api/v1/miniapps/") && path.endsWith("/settings/") -> {
                val client = r.query["client_id"] ?: ""
                val appId = path.removePrefix("/api/v1/miniapps/").removeSuffix("/settings/")
                val app = miniapp(client, appId) ?: return notFound(exchange, "Miniapp $appId not found.")
                val settings = JSONObject(app.getJSONObject("settings").toString())
                settings.put("miniapp", JSONObject()
                    .put("name", app.getString("name")).put("description", app.optString("description"))
                    .put("logo", absolute(app.optString("logo"))).put("url", app.getString("url"))
                    .put("maintenance_page_url", app.optString("maintenance_page_url"))
                    .put("required_fields", app.getJSONArray("required_fields"))
                    .put("is_shopboxo", app.optBoolean("is_shopboxo")))
                val hostapp = JSONObject(data.getJSONObject(client).getJSONObject("hostapp").toString())
                settings.put("hostapp", hostapp.put("logo", absolute(hostapp.optString("logo"))))
                settings.put("is_consented", "$client/$appId/${r.query["user_reference"] ?: ""}" in consents)
                reply(exchange, 200, settings)
            }
            path == "/api/v1/authorize/" -> {
                val body = JSONObject(r.body)
                val client = body.optString("client_id")
                val appId = body.optString("app_id")
                miniapp(client, appId) ?: return notFound(exchange, "Miniapp $appId not found.")
                val codes = data.getJSONObject(client).getJSONArray("auth_codes")
                if ((0 until codes.length()).none { codes.getString(it) == body.optString("auth_code") }) {
                    return reply(exchange, 400, JSONObject().put("auth_code", JSONArray().put("Invalid auth code.")))
                }
                val consent = "$client/$appId/${body.optString("user_reference")}"
                consents.add(consent)
                val token = UUID.randomUUID().toString()
                tokens[token] = consent
                reply(exchange, 200, JSONObject().put("token", token).put("refresh_token", UUID.randomUUID().toString()))
            }
            path == "/api/v1/accounts/consent/get_consent/" || path == "/api/v1/accounts/consent/revoke/" -> {
                val client = r.query["client_id"] ?: ""
                val appId = r.query["app_id"] ?: ""
                miniapp(client, appId) ?: return notFound(exchange, "Miniapp $appId not found.")
                val consent = "$client/$appId/${r.query["user_reference"] ?: ""}"
                if (path.endsWith("/revoke/")) {
                    consents.remove(consent)
                    tokens.values.removeAll { it == consent }
                }
                reply(exchange, 200, JSONObject().put("is_consented", consent in consents))
            }
            path == "/api/v1/analytics/track/" -> {
                val body = JSONObject(r.body)
                if (r.query["hash"] != hash(body, r.body)) {
                    return reply(exchange, 400, JSONObject().put("message", "Invalid hash."))
                }
                events.add(body)
                reply(exchange, 200, JSONObject().put("success", true))
            }
            path.startsWith("/api/") && path.endsWith("/store/") -> {
                errorReports.add(JSONObject(r.body))
                reply(exchange, 200, JSONObject().put("id", UUID.randomUUID().toString().replace("-", "")))
            }
            path.startsWith("/logos/") && named(path) -> {
                val png = File(dir, "logo.png").readBytes()
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            else -> notFound(exchange, "Not found.")
        }
    }

    private fun miniapps(client: String): List<JSONObject> =
        data.optJSONObject(client)?.getJSONArray("miniapps")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

    private fun miniapp(client: String, appId: String) = miniapps(client).find { it.getString("app_id") == appId }

    /** Whether the data names this path as a logo (of a miniapp or a host app). */
    private fun named(path: String) = data.keys().asSequence().any { client ->
        data.getJSONObject(client).getJSONObject("hostapp").optString("logo") == path || miniapps(client).any { it.optString("logo") == path }
    }

    private fun absolute(path: String) = if (path.startsWith("/")) baseUrl + path else path

    /** The analytics hash: sha256 of (sha256 of the sorted top-level and payload keys) + the body text. */
    private fun hash(json: JSONObject, text: String): String {
        val keys = json.keys().asSequence().toList() + json.getJSONObject("payload").keys().asSequence().toList()
        return sha256(sha256(keys.sorted().joinToString("")) + text)
    }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun notFound(exchange: HttpExchange, message: String) = reply(exchange, 404, JSONObject().put("message", message))

    private fun reply(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
