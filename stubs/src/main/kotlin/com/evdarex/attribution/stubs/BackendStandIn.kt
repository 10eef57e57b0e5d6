/*
 * Stands in for the SDK's backend, which can't be had here. It serves, over https on the loopback
 * address with a certificate it makes for itself, what the SDK calls relative to its base URL
 * (GET config, POST v2/events, DELETE delete?appstack_id=) and the deferred deep-link match
 * (GET match/<appId>?appstack_id=). It answers from a settings file: the API key, the app id, the
 * enabled flag, the install retry window, an optional parameter_encryption block passed on as it
 * is, and the app's click data. A wrong X-Api-Key gets 401; events are kept per appstack_id for the
 * caller to read, and delete drops them.
 */
package com.evdarex.attribution.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class BackendStandIn(settingsFile: File) : Dispatcher(), Closeable {

    private val json = Moshi.Builder().build()
        .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val settings: Map<String, Any?> = requireNotNull(json.fromJson(settingsFile.readText()))
    private val apiKey = settings["api_key"] as String
    private val appId = settings["app_id"] as String

    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .build()
    private val server = MockWebServer()
    private val events = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()

    /** Base URL to hand to the SDK's setProxyUrl. */
    val baseUrl: String get() = server.url("/android/").toString()

    fun start(): BackendStandIn = apply {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    /** Writes a PKCS12 trust store holding this server's certificate, for javax.net.ssl.trustStore. */
    fun writeTrustStore(file: File, password: String) {
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("backend-stand-in", certificate.certificate)
        file.outputStream().use { store.store(it, password.toCharArray()) }
    }

    /** The events received for [appstackId], oldest first. */
    fun eventsFor(appstackId: String): List<Map<String, Any?>> = events[appstackId]?.toList().orEmpty()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return status(400)
        val segments = url.pathSegments
        if (request.method == "GET" && segments.size == 2 && segments[0] == "match") return match(segments[1])
        if (request.getHeader("X-Api-Key") != apiKey) return status(401)
        return when ("${request.method} ${url.encodedPath}") {
            "GET /android/config" -> ok(json.toJson(config()))
            "POST /android/v2/events" -> storeEvent(request.body.readUtf8())
            "DELETE /android/delete" -> delete(url)
            else -> status(404)
        }
    }

    private fun config(): Map<String, Any?> = mapOf(
        "app_id" to appId,
        "enabled" to (settings["enabled"] ?: true),
        "match_url" to server.url("/match").toString(),
        "install_retry_window_seconds" to settings["install_retry_window_seconds"],
        "parameter_encryption" to settings["parameter_encryption"],
    )

    private fun storeEvent(body: String): MockResponse {
        val event = runCatching { json.fromJson(body) }.getOrNull() ?: return status(400)
        val appstackId = event["appstack_id"] as? String ?: return status(400)
        events.computeIfAbsent(appstackId) { java.util.Collections.synchronizedList(mutableListOf()) }.add(event)
        return ok("{}")
    }

    private fun delete(url: HttpUrl): MockResponse {
        val appstackId = url.queryParameter("appstack_id") ?: return status(400)
        events.remove(appstackId)
        return ok("{}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun match(requestedAppId: String): MockResponse {
        val clickData = settings["click_data"] as? Map<String, Any?>
        if (requestedAppId != appId || clickData == null) return status(404)
        return ok(json.toJson(clickData))
    }

    private fun ok(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    override fun close() = server.shutdown()
}
