/*
 * Fetches a one-time match payload for this installation and caches it, skipping the fetch once
 * data is stored or once too long has passed since install. Each refreshIfNeeded call launches a
 * coroutine that runs under a shared mutex, so the cache check, fetch and save never interleave.
 * The match URL and retry window can be changed at any time, and each refresh reads the window
 * when it runs.
 */
package com.evdarex.attribution.internal.storage

import com.evdarex.attribution.internal.core.InstallationIdProvider
import com.evdarex.attribution.internal.core.Logger
import com.evdarex.attribution.internal.model.UserData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class UserDataMatcher(
    private val client: UserDataClient,
    private val repository: UserDataRepository,
    private val installationIdProvider: InstallationIdProvider,
    private val installTimeProvider: () -> Long? = { null },
    private val clock: () -> Long = { System.currentTimeMillis() },
    scope: CoroutineScope? = null,
) {
    // Without a supplied scope, work runs on the IO dispatcher under a SupervisorJob, so one
    // failed refresh does not cancel later ones.
    private val matchScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Defaults to 24 hours.
    @Volatile
    private var retryWindowMs: Long = 86_400_000L
    private val refreshLock = Mutex()

    fun applyMatchUrl(url: String?) {
        client.matchUrl = url
    }

    fun applyInstallRetryWindowSeconds(seconds: Int?) {
        // Null, zero or negative input falls back to 24 hours; 3600 gives 3_600_000 ms, and
        // converting to Long before multiplying avoids Int overflow.
        retryWindowMs =
            if (seconds != null && seconds > 0) seconds.toLong() * 1000L else 86_400_000L
    }

    fun refreshIfNeeded(
        appId: String,
        rawReferrer: String? = null,
    ): Job =
        matchScope.launch {
            // Held across the whole check-fetch-save sequence, so two concurrent calls cannot both
            // see an empty cache and fetch twice.
            refreshLock.withLock {
                if (repository.getStoredUserData() != null) {
                    Logger.d("UserDataMatcher", "Skip match fetch: user data already cached for appId=$appId")
                    return@withLock
                }

                if (isRetryWindowElapsed()) {
                    Logger.d(
                        "UserDataMatcher",
                        "Skip match fetch: retry window (${retryWindowMs}ms since install) elapsed for appId=$appId",
                    )
                    return@withLock
                }

                try {
                    val appstackId = installationIdProvider.getInstallationId()
                    Logger.d(
                        "UserDataMatcher",
                        "Starting match fetch for appId=$appId appstackId=${Logger.redact(appstackId)}",
                    )
                    val userData = client.fetchUserData(appId, appstackId, rawReferrer)
                    // A null result is not stored, so a later call will try again.
                    if (userData != null) {
                        repository.saveUserData(userData)
                        val hasQueryParams = userData.queryParams?.isNotEmpty() == true
                        Logger.d(
                            "UserDataMatcher",
                            "Cached match payload for appId=$appId deeplinkId=${Logger.redact(userData.deeplinkId)} " +
                                "gclid=${if (userData.gclid != null) "present" else "absent"} queryParams=$hasQueryParams",
                        )
                    } else {
                        Logger.w("UserDataMatcher", "Match fetch returned no data for appId=$appId")
                    }
                } catch (t: Throwable) {
                    // Cancellation is rethrown so the coroutine ends normally; any other failure
                    // is only logged, leaving the cache empty for a retry.
                    if (t is CancellationException) throw t
                    Logger.w("UserDataMatcher", "Match fetch failed: $t")
                }
            }
        }

    private fun isRetryWindowElapsed(): Boolean {
        // An unknown or non-positive install time never counts as elapsed; with install at 1_000,
        // clock at 86_401_001 and the default window, 86_400_000 exceeds nothing until one more
        // millisecond passes.
        val installMs = installTimeProvider()?.takeIf { it > 0L } ?: return false
        return (clock() - installMs) > retryWindowMs
    }
}
