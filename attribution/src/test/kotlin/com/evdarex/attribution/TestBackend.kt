/*
 * Runs an https MockWebServer on the loopback address for SDK tests. It answers config, events,
 * delete and match calls and records every request, so tests can read back the parsed event
 * bodies. Construction writes the server's own certificate into a PKCS12 file and points the JVM's
 * trust-store properties at it. The free helpers give the app internet and a validated Wi-Fi
 * network, pump the main looper until a condition holds, and configure the SDK against a backend.
 */
package com.evdarex.attribution

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The backend for a test: https on the loopback address (the JVM is told to trust it), answering
 * the SDK's config, events and delete calls and the match request, and recording every request.
 */
internal class TestBackend : Dispatcher() {

    /**
     * One recorded request; path keeps the query string, so calls(pathPrefix) matches against it.
     */
    class Call(val method: String, val path: String, val headers: Headers, val body: String)

    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()
    /**
     * Written on MockWebServer's threads and read from the test thread, hence the copy-on-write
     * list.
     */
    val calls = CopyOnWriteArrayList<Call>()

    @Volatile var configStatus = 200
    /**
     * Pasted inside the config object after match_url, so it must begin with a comma: ,"x":1
     * yields {..."match_url":"...","x":1}.
     */
    @Volatile var configExtra = ""
    /**
     * Null makes every match request answer 404.
     */
    @Volatile var matchBody: String? = null

    init {
        val trustStore = File.createTempFile("test-backend", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("test-backend", certificate.certificate)
            trustStore.outputStream().use { store(it, "test".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        // Port 0 lets the OS pick a free port; baseUrl and url read it back from the server.
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    val baseUrl: String get() = server.url("/android/").toString()

    fun url(path: String): String = server.url(path).toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        // Recorded before the reply is chosen, so failing config calls and unmatched paths also
        // appear in calls.
        calls += Call(request.method!!, request.path!!, request.headers, request.body.readUtf8())
        return when {
            path == "/android/config" && configStatus != 200 -> MockResponse().setResponseCode(configStatus)
            path == "/android/config" ->
                json("""{"app_id":"$APP_ID","enabled":true,"match_url":"${url("/match")}"$configExtra}""")
            path.startsWith("/match/") -> matchBody?.let { json(it) } ?: MockResponse().setResponseCode(404)
            else -> json("{}")
        }
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    fun calls(pathPrefix: String): List<Call> = calls.filter { it.path.startsWith(pathPrefix) }

    /**
     * Each event body is parsed into a map; Moshi reads JSON numbers as Double.
     */
    fun events(): List<Map<String, Any?>> = calls("/android/v2/events").map { requireNotNull(jsonMap.fromJson(it.body)) }

    fun events(name: String): List<Map<String, Any?>> = events().filter { it["event_name"] == name }

    companion object {
        const val APP_ID = "com.example.host"
        const val API_KEY = "test-api-key"
        private val jsonMap = Moshi.Builder().build()
            .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    }
}

/** Records what the SDK reports to its listener. */
internal class RecordingListener : InitListener {
    /**
     * Volatile since the SDK may call back on another thread while the test thread polls these
     * fields.
     */
    @Volatile var initialized = false
    @Volatile var error: Throwable? = null

    override fun onInitialized(mainThreadDurationMs: Long, totalDurationMs: Long) {
        initialized = true
    }

    override fun onError(t: Throwable) {
        error = t
    }
}

/**
 * The host's part, as a device and a real app's manifest give it: the INTERNET grant and a
 * validated Wi-Fi network.
 */
internal fun hostApplication(grantInternet: Boolean = true): Application {
    val app = RuntimeEnvironment.getApplication()
    // With grantInternet false the permission is left ungranted.
    if (grantInternet) shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val validatedWifi = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    // The active network is given internet and validated capabilities over Wi-Fi.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validatedWifi)
    return app
}

/** Runs the main looper, as the system does, until [done] holds; fails after 20 seconds. */
internal fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        // check throws IllegalStateException once 20 seconds pass with done still false.
        check(System.currentTimeMillis() < deadline) { "timed out waiting for the SDK" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets SDK background work progress between looper runs.
        Thread.sleep(20)
    }
}

/** Configures the SDK against [backend] and waits until its start-up is complete or has failed. */
internal fun configureAgainst(
    backend: TestBackend,
    listener: RecordingListener = RecordingListener(),
    customerUserId: String? = null,
): RecordingListener {
    // The proxy URL is set before configure so start-up requests go to this backend.
    AppstackAttributionSdk.setProxyUrl(backend.baseUrl)
    AppstackAttributionSdk.configure(hostApplication(), TestBackend.API_KEY, LogLevel.DEBUG, listener, customerUserId)
    idleUntil {
        // Stops on a reported error, or once the SDK is configured and its initialization deferred
        // has completed.
        listener.error != null ||
            (AppstackAttributionSdk.isConfigured() && AppstackAttributionSdk.components.initializationDeferred.isCompleted)
    }
    return listener
}
