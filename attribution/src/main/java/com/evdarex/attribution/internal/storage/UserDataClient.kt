/*
 * Fetches a UserData match record over HTTPS on the IO dispatcher. fetchUserData uses the
 * configured matchUrl when it parses as HTTPS, and otherwise a fixed default endpoint. It appends
 * the app id path segment and appstack_id, adds the referrer when it is not blank, and attaches
 * any device-signal headers and User-Agent before parsing the JSON body with Moshi. HTTP failures,
 * empty bodies, parse errors and I/O exceptions are logged and return null, while cancellation is
 * rethrown.
 */
package com.evdarex.attribution.internal.storage

import com.evdarex.attribution.internal.core.Logger
import com.evdarex.attribution.internal.device.MatchDeviceSignalsProvider
import com.evdarex.attribution.internal.model.UserData
import com.squareup.moshi.Moshi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP client that fetches [UserData] from the AppStack attribution match endpoint.
 *
 * Parses the response directly into [UserData] via Moshi (no intermediate DTO).
 */
internal class UserDataClient(
    private val httpClientFactory: () -> OkHttpClient = { defaultClient() },
    private val moshiFactory: () -> Moshi = { Moshi.Builder().build() },
    private val deviceSignalsProvider: MatchDeviceSignalsProvider? = null,
    private val userAgentProvider: (() -> String)? = null,
) {

    // Volatile so that a value written on another thread is seen by the IO thread that reads it. A
    // null, empty, unparseable or non-HTTPS value falls back to the default endpoint.
    @Volatile
    var matchUrl: String? = null

    // Created lazily on the first fetch, so the factory runs at most once for each instance.
    private val httpClient by lazy {
        httpClientFactory()
    }

    private val adapter by lazy {
        moshiFactory().adapter(UserData::class.java)
    }

    // Wraps an existing client and an optional Moshi in factories. Device signals and the
    // user-agent provider stay null, so requests carry neither signal headers nor a custom
    // User-Agent.
    constructor(httpClient: OkHttpClient, moshi: Moshi? = null) : this(
        httpClientFactory = { httpClient },
        moshiFactory = { moshi ?: Moshi.Builder().build() },
    )

    suspend fun fetchUserData(
        appId: String,
        appstackId: String,
        rawReferrer: String? = null,
    ): UserData? = withContext(Dispatchers.IO) {
        val configured = matchUrl?.takeIf { it.isNotEmpty() }
        val endpointUrl = if (configured != null) {
            val parsed = configured.toHttpUrlOrNull()
            // Suppose the configured URL has path /m, appId is "a1" and appstackId is "s1". The
            // request then goes to path /m/a1 with query appstack_id=s1. An http URL takes the
            // else branch.
            if (parsed != null && parsed.isHttps) {
                parsed.newBuilder()
                    .addPathSegment(appId)
                    .addQueryParameter("appstack_id", appstackId)
                    .build()
            } else {
                Logger.w("UserDataClient", "Insecure or invalid match_url from config, falling back to default")
                buildDefaultUrl(appId, appstackId)
            }
        } else {
            buildDefaultUrl(appId, appstackId)
        }
        // The raw install referrer rides as a query parameter when there is one.
        val baseUrl = rawReferrer?.takeIf { it.isNotBlank() }
            ?.let { endpointUrl.newBuilder().addQueryParameter("referrer", it).build() } ?: endpointUrl

        val request = Request.Builder()
            .url(baseUrl)
            .apply {
                // Operator names may hold non-ASCII letters, which header() would refuse.
                deviceSignalsProvider?.getHeaders()?.let { signals ->
                    headers(Headers.Builder().apply { signals.forEach { (name, value) -> addUnsafeNonAscii(name, value) } }.build())
                }
                // This has to come after headers(), which replaces the whole header set and would
                // otherwise drop User-Agent. It also overrides any User-Agent supplied by the
                // device signals.
                userAgentProvider?.let { header("User-Agent", it()) }
            }
            .get()
            .build()

        try {
            // Debug logs drop the whole query, which carries appstack_id and the referrer. The
            // full URL goes only to Logger.internal.
            val redactedUrl = baseUrl.newBuilder().query(null).build()
            Logger.d("UserDataClient", "Requesting match: $redactedUrl")
            Logger.internal("UserDataClient", "Requesting match: $baseUrl")

            // use closes the response on every path, including the early returns.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Logger.w("UserDataClient", "Match request failed: HTTP ${response.code}")
                    return@withContext null
                }

                val body = response.body?.string()
                if (body.isNullOrBlank()) {
                    Logger.w("UserDataClient", "Match response empty")
                    return@withContext null
                }

                Logger.internal("UserDataClient", "Match raw response: $body")

                val userData = try {
                    adapter.fromJson(body)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Logger.w("UserDataClient", "Match parse error: ${t.message}")
                    return@withContext null
                }
                Logger.d("UserDataClient", "Match response parsed: deeplinkId=${Logger.redact(userData?.deeplinkId)} gclid=${if (userData?.gclid != null) "present" else "absent"} queryParams=${userData?.queryParams?.keys}")
                userData
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Logger.w("UserDataClient", "Match request error: $t")
            Logger.internal("UserDataClient", "Match request error: ${t.stackTraceToString()}")
            null
        }
    }

    // Builds an HTTPS URL on the default host with path attribution/match/<appId>, where
    // appstack_id is the only query parameter.
    private fun buildDefaultUrl(appId: String, appstackId: String): HttpUrl {
        return HttpUrl.Builder()
            .scheme("https")
            .host(DEFAULT_MATCH_HOST)
            .addPathSegment(DEFAULT_MATCH_SERVICE_SEGMENT)
            .addPathSegment(DEFAULT_MATCH_ENDPOINT_SEGMENT)
            .addPathSegment(appId)
            .addQueryParameter("appstack_id", appstackId)
            .build()
    }

    companion object {
        private const val DEFAULT_MATCH_HOST = "attribution.appstack.tech"
        private const val DEFAULT_MATCH_SERVICE_SEGMENT = "attribution"
        private const val DEFAULT_MATCH_ENDPOINT_SEGMENT = "match"

        private fun defaultClient(): OkHttpClient {
            return OkHttpClient.Builder().build()
        }
    }
}
