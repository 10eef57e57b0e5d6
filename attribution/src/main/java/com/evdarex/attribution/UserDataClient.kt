/*
 * Fetches a matched UserData record with one HTTPS GET, run on the IO dispatcher so the blocking
 * call stays off the caller's thread. The URL has a fixed host and path, with appId as the last
 * path segment and appstackId as a query parameter. A non-success status, an empty body, a parse
 * error or a thrown exception each log and yield null, so callers only ever see UserData or null.
 * The HTTP client and Moshi instance can be injected, and defaults are built when they are not.
 */
package com.evdarex.attribution

import com.evdarex.attribution.internal.core.Logger
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lightweight HTTP client used to request matched attribution data from the
 * Appstack service by sending a GET request to the match endpoint.
 */
class UserDataClient(
    private val httpClient: OkHttpClient = defaultClient(),
    private val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build(),
) {

    /**
     * Created once per client instance and reused for every fetch.
     */
    private val adapter = moshi.adapter(UserData::class.java)

    suspend fun fetchUserData(appId: String, appstackId: String): UserData? = withContext(Dispatchers.IO) {
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("appstack.link")
            .addPathSegment("deeplink")
            .addPathSegment("match")
            .addPathSegment(appId)
            .addQueryParameter("appstack_id", appstackId)
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        // Catches exceptions from execute, such as network errors, and logs the full stack trace
        // before returning null. The early return@withContext exits skip this handler entirely.
        runCatching {
            Logger.d("UserDataClient", "Requesting match: $url")
            // The use block closes the response on every path, including the early returns.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Logger.w("UserDataClient", "Match request failed: HTTP ${response.code}")
                    return@withContext null
                }
                // A missing body is treated the same way as a blank one.
                val body = response.body?.string()
                if (body.isNullOrBlank()) {
                    Logger.w("UserDataClient", "Match response empty")
                    return@withContext null
                }
                Logger.d("UserDataClient", "Match raw response: $body")
                // This nested runCatching reports malformed JSON as a parse error rather than as a
                // generic request error.
                val parsed = runCatching { adapter.fromJson(body) }
                    .getOrElse { throwable ->
                        Logger.w("UserDataClient", "Match parse error: ${throwable.message}")
                        return@withContext null
                    }
                Logger.d(
                    "UserDataClient",
                    "Match response parsed: deeplinkId=${parsed?.deeplinkId} gclid=${parsed?.gclid} queryParams=${parsed?.queryParams?.keys}"
                )
                // The result can still be null if the body is the JSON literal null.
                parsed
            }
        }.onFailure { throwable ->
            Logger.w("UserDataClient", "Match request error: ${throwable.stackTraceToString()}")
        }.getOrNull()
    }

    companion object {
        /**
         * Uses OkHttp's default timeouts and settings.
         */
        private fun defaultClient(): OkHttpClient {
            return OkHttpClient.Builder().build()
        }
    }
}
