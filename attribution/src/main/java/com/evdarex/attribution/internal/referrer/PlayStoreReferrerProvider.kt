/*
 * Reads the install referrer once through the Play Install Referrer library and keeps the parsed
 * result in storage, so later calls and later launches do not connect again. When the service is
 * unavailable or the read fails, it returns an empty UTMParameters and stores nothing, so a later
 * launch tries again. A mutex keeps concurrent callers from connecting twice.
 */
package com.evdarex.attribution.internal.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.evdarex.attribution.internal.core.Logger
import com.evdarex.attribution.internal.model.UTMParameters
import com.evdarex.attribution.internal.storage.StorageProvider
import com.squareup.moshi.Moshi
import java.net.URLDecoder
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class PlayStoreReferrerProvider(
    private val context: Context,
    private val storage: StorageProvider,
    // Reads the referrer details; defaults to the Play Install Referrer client.
    private val lookup: suspend (Context) -> ReferrerDetails? = ::readReferrerDetails,
) : ReferrerProvider {

    private val adapter = Moshi.Builder().build().adapter(UTMParameters::class.java)
    private val mutex = Mutex()

    override suspend fun getInstallReferrer(): UTMParameters = mutex.withLock {
        storage.getString(STORAGE_KEY)?.let { stored ->
            runCatching { adapter.fromJson(stored) }.getOrNull()?.let { return@withLock it }
        }
        val details = try {
            withContext(Dispatchers.IO) { withTimeoutOrNull(TIMEOUT_MS) { lookup(context) } }
        } catch (e: Exception) {
            Logger.d(TAG, "Install referrer unavailable: $e")
            null
        } ?: return@withLock UTMParameters()
        parse(
            details.installReferrer,
            details.referrerClickTimestampSeconds,
            details.installBeginTimestampSeconds,
        ).also { storage.putString(STORAGE_KEY, adapter.toJson(it)) }
    }

    companion object {
        private const val TAG = "ReferrerProvider"
        private const val STORAGE_KEY = "appstack_install_referrer"
        private const val TIMEOUT_MS = 5_000L

        /**
         * Parses the referrer's URL-encoded query, such as `utm_source=google&gclid=abc`, into
         * UTMParameters; zero timestamps count as unknown.
         */
        fun parse(referrer: String?, clickTimestampSec: Long, installTimestampSec: Long): UTMParameters {
            // Decoded as a whole first, as getAttributionParams does, so a referrer that arrives
            // encoded once more ("utm_source%3Dgoogle") parses the same way.
            val params = runCatching { decode(referrer.orEmpty()) }.getOrDefault("").split("&")
                .mapNotNull { pair ->
                    val parts = pair.split("=", limit = 2)
                    if (parts.size != 2) return@mapNotNull null
                    runCatching { decode(parts[0]) to decode(parts[1]) }.getOrNull()
                }.toMap()
            return UTMParameters(
                utmSource = params["utm_source"],
                utmMedium = params["utm_medium"],
                utmCampaign = params["utm_campaign"],
                utmTerm = params["utm_term"],
                utmContent = params["utm_content"],
                gclid = params["gclid"],
                rawReferrer = referrer?.takeIf { it.isNotBlank() },
                referrerClickTimestampSec = clickTimestampSec.takeIf { it > 0L },
                appInstallTimestampSec = installTimestampSec.takeIf { it > 0L },
            )
        }

        private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")
    }
}

/**
 * Connects to the Play Store's referrer service, reads the details and ends the connection; null
 * when the service answers anything but OK.
 */
private suspend fun readReferrerDetails(context: Context): ReferrerDetails? {
    val client = InstallReferrerClient.newBuilder(context).build()
    return try {
        suspendCancellableCoroutine { continuation ->
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    if (!continuation.isActive) return
                    val details = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        runCatching { client.installReferrer }.getOrNull()
                    } else {
                        Logger.d("ReferrerProvider", "Install referrer service answered $responseCode")
                        null
                    }
                    continuation.resume(details)
                }

                override fun onInstallReferrerServiceDisconnected() {
                    if (continuation.isActive) continuation.resume(null)
                }
            })
        }
    } finally {
        runCatching { client.endConnection() }
    }
}
