/*
 * Talks to the backend's HTTP API through OkHttp. It lists approved mini apps, loads mini app
 * settings, reads and revokes user consent, exchanges an auth code in login, and posts session and
 * transaction analytics, reporting failures as error events to Sentry's store endpoint. Every
 * request URL starts from a host chosen by boxo.config (staging or production, dashboard or shop)
 * and passes through atHost, so the boxo.host system property can redirect it. Only getMiniapps is
 * callback based; the rest are suspend functions that await the call and treat any status below
 * 400 as success. Analytics bodies carry platform details and a SHA-256 hash query parameter
 * derived from the body's keys and text.
 */
package io.boxo.data.network

import android.os.Build
import io.boxo.data.models.MiniappSettings
import io.boxo.data.models.toMiniappSettings
import io.boxo.data.storage.IBoxoStorage
import io.boxo.log.exceptions.BoxoException
import io.boxo.log.exceptions.BoxoLoginException
import io.boxo.sdk.Boxo
import io.boxo.sdk.MiniappListCallback
import io.boxo.utils.extensions.await
import java.security.MessageDigest
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no mutable state of its own and reads the current config each time it builds a request, so
 * changes to client id, user id, or the staging and sandbox flags apply to the next request.
 */
internal class NetworkService(
    private val okHttpClient: OkHttpClient,
    private val boxo: Boxo,
    private val storage: IBoxoStorage,
    private val sdkVersion: String
) : SentryService {


    /**
     * Sends client_id and sandbox_mode (the flag as "true" or "false") as query parameters on a
     * GET, and returns at once, before any response arrives.
     */
    fun getMiniapps(callback: MiniappListCallback) {
        val url = (host + MIN_APPS_PATH).toHttpUrl().newBuilder()
            .addQueryParameter(CLIENT_ID_PARAM, boxo.config.clientId)
            .addQueryParameter(SANDBOX_MODE_PARAM, boxo.config.isSandbox.toString())
            .build()

        val request = Request.Builder()
            .url(url)
            .addHeader(ACCEPT_LANGUAGE_HEADER, Boxo.config.language)
            .get()
            .build()

        val call = okHttpClient.newCall(request)

        // The call runs asynchronously; results and failures reach the callback through
        // MiniappListResponseCallback, not this method.
        call.enqueue(MiniappListResponseCallback(callback, this))

    }

    /**
     * Chooses the staging or production dashboard from boxo.config.isStaging on each read, then
     * applies atHost. login reads it as this.host because its own local variable shadows the name.
     */
    private val host: String
        get() = (if (boxo.config.isStaging) stagingBoxo else prodBoxo).atHost()

    /**
     * The JVM system property boxo.host (e.g. http://127.0.0.1:8123), when set, replaces the
     * scheme and host of every vendor URL, so all requests go to that machine.
     */
    private fun String.atHost(): String =
        System.getProperty("boxo.host")?.let { replace(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: this

    /**
     * A blank token leaves out the Authorization header. Any other token is sent as the header
     * value exactly as given, with no scheme prefix added.
     */
    suspend fun getMiniappSettings(appId: String, token: String): MiniappSettings {
        val requestBuilder = Request.Builder()
        if (token.isNotBlank()) {
            requestBuilder.addHeader(AUTHORIZATION_HEADER, token)
        }

        val url = "$host/api/v1/miniapps/$appId/settings/".toHttpUrl().newBuilder()
            .addQueryParameter(CLIENT_ID_PARAM, boxo.config.clientId)
            .addQueryParameter(USER_REFERENCE_PARAM, boxo.config.userId)
            .build()

        val request = requestBuilder.url(url)
            .addHeader(ACCEPT_LANGUAGE_HEADER, Boxo.config.language)
            .get()
            .build()

        val call = okHttpClient.newCall(request)

        val response = call.await()

        // A missing body becomes "{}", so the parse and error paths below always have a string to
        // work with.
        val body = response.body?.string() ?: "{}"

        // Any status below 400 counts as success. If the body does not parse into MiniappSettings,
        // an error event carrying the body is sent first, and then getOrThrow rethrows the
        // original parse exception to the caller.
        return if (response.code < 400) {
            val result = runCatching {
                body.toMiniappSettings()
            }

            if (result.isFailure) {
                sendErrorEvent(appId = appId, e = BoxoException(body), message = "get_miniapp_settings")
            }

            return result.getOrThrow()
        } else {
            // The report carries the raw body, while the thrown exception carries the readable
            // text from parseErrorBody.
            sendErrorEvent(appId, "get_miniapp_settings", e = BoxoException(body))
            throw BoxoException(parseErrorBody(body))
        }
    }

    /**
     * Follows the same shape as getMiniappSettings but sends no token. The consent record comes
     * back as a plain JSONObject, and a success body that is not a JSON object makes JSONObject
     * throw after the failure is reported.
     */
    suspend fun getUserConsent(appId: String): JSONObject {
        val url = host + "/api/v1/accounts/consent/get_consent/"

        val request = Request.Builder()
            .url(
                url.toHttpUrl().newBuilder()
                    .addQueryParameter(CLIENT_ID_PARAM, boxo.config.clientId)
                    .addQueryParameter(APP_ID_PARAM, appId)
                    .addQueryParameter(USER_REFERENCE_PARAM, boxo.config.userId)
                    .build()
            )
            .addHeader(ACCEPT_LANGUAGE_HEADER, Boxo.config.language)
            .get()
            .build()

        val call = okHttpClient.newCall(request)

        val response = call.await()
        val body = response.body?.string() ?: "{}"

        return if (response.code < 400) {
            val result = runCatching {
                JSONObject(body)
            }

            if (result.isFailure) {
                sendErrorEvent(appId = appId, e = BoxoException(body), message = "get_user_consent")
            }

            return result.getOrThrow()
        } else {
            sendErrorEvent(appId, "get_user_consent", e = BoxoException(body))
            throw BoxoException(parseErrorBody(body))
        }
    }

    /**
     * Revokes consent with a POST whose body is empty. client_id, app_id and user_reference travel
     * in the query string, as in getUserConsent.
     */
    suspend fun revokeUserConsent(appId: String): JSONObject {
        val url = host + REVOKE_USER_CONSENT_PATH
        val request = Request.Builder()
            .url(
                url.toHttpUrl().newBuilder()
                    .addQueryParameter(CLIENT_ID_PARAM, boxo.config.clientId)
                    .addQueryParameter(APP_ID_PARAM, appId)
                    .addQueryParameter(USER_REFERENCE_PARAM, boxo.config.userId)
                    .build()
            )
            .addHeader(ACCEPT_LANGUAGE_HEADER, Boxo.config.language)
            .post("".toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build()

        val call = okHttpClient.newCall(request)

        val response = call.await()

        val body = response.body?.string() ?: "{}"

        if (response.code < 400) {
            val result = runCatching {
                JSONObject(body)
            }

            if (result.isFailure) {
                sendErrorEvent(appId = appId, e = BoxoException(body), message = "revoke_user_consent")
            }

            return result.getOrThrow()
        } else {
            sendErrorEvent(appId, "revoke_user_consent", e = BoxoException(body))
            throw BoxoException(parseErrorBody(body))
        }
    }

    /**
     * Exchanges an auth code for the response text, which is returned unparsed. The host cases are
     * checked in order: shop on staging, then shop on production, then the dashboard host used by
     * the other requests.
     */
    suspend fun login(appId: String, authCode: String, isShopboxo: Boolean): String {
        val host = when {
            isShopboxo && boxo.config.isStaging -> {
                stagingShopboxo
            }

            isShopboxo -> {
                prodShopboxo
            }

            else -> {
                this.host
            }
        }.atHost()

        // Unlike the consent calls, the identifiers go in a JSON body rather than the query
        // string.
        val request = Request.Builder()
            .url("$host/api/v1/authorize/")
            .addHeader(ACCEPT_LANGUAGE_HEADER, Boxo.config.language)
            .post(
                JSONObject()
                    .apply {
                        put(CLIENT_ID_PARAM, boxo.config.clientId)
                        put(APP_ID_PARAM, appId)
                        put(USER_REFERENCE_PARAM, boxo.config.userId)
                        put(ACCOUNTS_AUTH_CODE_PARAM, authCode)
                    }
                    .toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            )
            .build()

        val call = okHttpClient.newCall(request)

        val response = call.await()

        val body = response.body?.string() ?: "{}"

        return if (response.code < 400) {
            body
        } else {
            // The error body is flattened once. The reported exception and the thrown one are
            // separate instances built from the same message and raw body.
            val message = parseErrorBody(body)
            val e = BoxoLoginException(message, body)
            sendErrorEvent(appId, "login", e)
            throw BoxoLoginException(message, body)
        }
    }

    /**
     * start_date is put as the Long exactly as passed, and device_id comes from storage.getGuid()
     * at call time.
     */
    suspend fun sendSessionStart(appId: String, sessionId: String, startDate: Long) {
        sendSession(
            action = "session_start",
            sessionId = sessionId,
            appId = appId,
            payload = JSONObject().apply {
                put("start_date", startDate)
                put("device_id", storage.getGuid())
            }
        )
    }

    /**
     * Adds end_date to the fields of the start payload; all three payload keys feed into the hash
     * salt.
     */
    suspend fun sendSessionEnd(appId: String, sessionId: String, startDate: Long, endDate: Long) {
        sendSession(
            action = "session_end",
            sessionId = sessionId,
            appId = appId,
            payload = JSONObject().apply {
                put("start_date", startDate)
                put("end_date", endDate)
                put("device_id", storage.getGuid())
            }
        )
    }

    /**
     * An error status is reported as an error event whose type is the action, and is not thrown;
     * the method then simply returns.
     */
    private suspend fun sendSession(
        action: String,
        sessionId: String,
        appId: String,
        payload: JSONObject
    ) {
        val json = JSONObject().apply {
            put("session_id", sessionId)
            put("app_id", appId)
            put("client_id", boxo.config.clientId)
            put("action", action)
            put("payload", payload)
        }
        // Platform details must be added before hash() runs, because the hash covers both the key
        // names and the serialized JSON. Adding them later would send fields that the hash does
        // not cover.
        addPlatformDetails(json)
        val request = Request.Builder()
            .post(
                json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            )
            .url(
                url =
                "$host/api/v1/analytics/track/".toHttpUrlOrNull()!!
                    .newBuilder()
                    .addQueryParameter("hash", json.hash())
                    .build()
            )
            .build()

        val call = okHttpClient.newCall(request)

        val response = call.await()

        val content = response.body?.string() ?: "{}"
        if (response.code >= 400) {
            sendErrorEvent(appId, action, BoxoException(content))
        }
    }

    private fun addPlatformDetails(json: JSONObject) {
        json.apply {
            put("platform", "Android")
            put("version", "Android ${Build.VERSION.RELEASE}")
            put("model", "${Build.BRAND} ${Build.MODEL}")
            put("sdk_version", sdkVersion)
        }
    }

    /**
     * Takes the SHA-256 of the salt followed by the object's JSON text; String plus JSONObject
     * calls toString on the object.
     */
    private fun JSONObject.hash() = (salt() + this).sha256()

    /**
     * Collects the top-level keys plus the keys of the nested payload object, sorts them and
     * hashes their concatenation. For a session_start body the sorted list is action, app_id,
     * client_id, device_id, model, payload, platform, sdk_version, session_id, start_date,
     * version, joined as "actionapp_idclient_id..." before hashing. getJSONObject throws if
     * payload is missing, so every caller sets it.
     */
    private fun JSONObject.salt() =
        (keys().asSequence().toList() + getJSONObject("payload").keys().asSequence().toList())
            .sorted()
            .joinToString("")
            .sha256()

    /**
     * Encodes the digest as lowercase hex with two digits per byte (a byte of -1 formats as "ff"),
     * giving 64 characters; the input is encoded as UTF-8.
     */
    private fun String.sha256() = MessageDigest
        .getInstance("SHA-256")
        .digest(this.toByteArray())
        .fold("") { str, it -> str + "%02x".format(it) }

    /**
     * Builds a Sentry-style event: the exception class name as message, one exception entry whose
     * type is the calling place and whose value is the full stack trace, and extra fields holding
     * the ids and platform details. Returns true only for a status below 400, and response.use
     * closes the response.
     */
    override suspend fun sendErrorEvent(appId: String, message: String, e: Throwable): Boolean {
        val data = JSONObject().apply {
            put("message", e::class.java.name) // error title
            put("exception", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", message) // place of event
                    put("value", e.stackTraceToString())
                })
            }) // stack trace
            put("extra", JSONObject().apply {
                put("app_id", appId)
                put("client_id", boxo.config.clientId)
                addPlatformDetails(this)
            })
        }

        // The store URL also passes through atHost, so the boxo.host property redirects error
        // reports too.
        val request = Request.Builder()
            .post(data.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .header(
                "X-Sentry-Auth",
                "Sentry sentry_version=7, sentry_key=SENTRY_KEY, sentry_client=androidSDK/${sdkVersion}"
            )
            .url("https://sentry.io/api/SENTRY_PROJECT_ID/store/".atHost())
            .build()

        val call = okHttpClient.newCall(request)

        val response = call.await()

        return response.use { it.code < 400 }
    }

    /**
     * payload must be a JSON object string, or JSONObject throws before any request is made.
     * Unlike sendSession there is no session_id, and success is returned as a Boolean as well as
     * reported.
     */
    suspend fun sendTransactionEvent(appId: String, payload: String): Boolean {
        val json = JSONObject().apply {
            put("app_id", appId)
            put("client_id", boxo.config.clientId)
            put("action", "transaction")
            put("payload", JSONObject(payload))
        }
        // Added before hashing for the same reason as in sendSession.
        addPlatformDetails(json)
        val request = Request.Builder()
            .post(
                json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            )
            .url(
                url =
                "$host/api/v1/analytics/track/".toHttpUrlOrNull()!!
                    .newBuilder()
                    .addQueryParameter("hash", json.hash())
                    .build()
            )
            .build()

        val call = okHttpClient.newCall(request)

        val response = call.await()

        val content = response.body?.string() ?: "{}"
        if (response.code >= 400) {
            sendErrorEvent(appId, "js_transaction_track", BoxoException(content))
        }
        return response.code < 400
    }

    /**
     * Holds the paths, parameter names and hosts shared by the requests above. The lowercase host
     * constant names are why the naming warning is suppressed.
     */
    @Suppress("PropertyName")
    companion object {
        private const val MIN_APPS_PATH = "/api/v1/partner/miniapps/approved_miniapps/"
        private const val REVOKE_USER_CONSENT_PATH = "/api/v1/accounts/consent/revoke/"

        private const val CLIENT_ID_PARAM = "client_id"
        private const val APP_ID_PARAM = "app_id"
        private const val USER_REFERENCE_PARAM = "user_reference"
        private const val ACCOUNTS_AUTH_CODE_PARAM = "auth_code"
        private const val SANDBOX_MODE_PARAM = "sandbox_mode"
        private const val AUTHORIZATION_HEADER = "Authorization"

        private const val ACCEPT_LANGUAGE_HEADER = "Accept-Language"

        private const val stagingBoxo = "https://dashboard-staging.vendor.example"
        private const val prodBoxo = "https://dashboard.vendor.example"

        private const val stagingShopboxo = "https://shop-dev.vendor.example"
        private const val prodShopboxo = "https://shop.vendor.example"
    }

    /**
     * Tries to flatten an error body into readable lines. A non-array "message" adds one line; any
     * other key must hold an array of strings, printed as "key: a b". A body that is not valid
     * JSON, such as an HTML error page, is returned as it is.
     */
    fun parseErrorBody(jsonString: String): String {
        // A body that is not a JSON object falls back to the raw text at once.
        val json = runCatching { JSONObject(jsonString) }.getOrElse { return jsonString }
        var result = ""
        // Any failure inside the loop, such as a key whose value is not an array, stops the loop
        // but keeps the lines built so far. For example, {"detail":"Not found"} fails on its first
        // key, leaves result blank, and so the raw body is returned.
        runCatching {
            for (key in json.keys()) {

                result +=
                    if (key == "message" && json.optJSONArray(key) == null) {
                        json.optString(key) + "\n"
                    } else {

                        val array = json.getJSONArray(key)

                        val errors =
                            (0 until array.length()).fold("") { acc, index ->
                                acc + array.getString(index) + " "
                            }

                        // prefix with the key, except for the message field
                        val text = if (key == "message") errors.trim() else "$key: ${errors.trim()}"

                        "$text\n"
                    }
            }
        }
        // For {"message":"Bad","email":["required","invalid"]} the lines are "Bad" and "email:
        // required invalid", in the order JSONObject iterates its keys, joined by newlines with
        // the final newline trimmed.
        return if (result.isBlank()) jsonString else result.trim()
    }

}
