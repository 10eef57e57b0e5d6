/*
 * Fetches the matched user data for an app at most once and caches it. refreshIfNeeded starts a
 * coroutine on the matcher's scope and takes a mutex. Under that lock it checks the repository
 * cache, asks the client for data keyed by app id and installation id, then saves any non-null
 * result. Failures are only logged, and the caller gets no result back.
 */
package com.evdarex.attribution

import com.evdarex.attribution.internal.core.InstallationIdProvider
import com.evdarex.attribution.internal.core.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UserDataMatcher internal constructor(
    private val client: UserDataClient,
    private val repository: UserDataRepository,
    private val installationIdProvider: InstallationIdProvider,
    scope: CoroutineScope? = null
) {
    /**
     * Without an injected scope, the work runs on the IO dispatcher under a SupervisorJob, so one
     * failed launch does not cancel later ones.
     */
    private val matchScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val refreshLock = Mutex()

    fun refreshIfNeeded(appId: String) {
        matchScope.launch {
            // The lock serializes overlapping calls, so a waiting call sees freshly cached data
            // and skips a second fetch.
            refreshLock.withLock {
                if (repository.storedUserData != null) {
                    Logger.d(TAG, "Skip match fetch: user data already cached for appId=$appId")
                    return@withLock
                }

                try {
                    val appstackId = installationIdProvider.getInstallationId()
                    Logger.d(TAG, "Starting match fetch for appId=$appId appstackId=$appstackId")

                    val data = client.fetchUserData(appId, appstackId)
                    if (data != null) {
                        repository.saveUserData(data)
                        val hasQueryParams = data.queryParams?.isNotEmpty() == true
                        Logger.d(
                            TAG,
                            "Cached match payload for appId=$appId deeplinkId=${data.deeplinkId} gclid=${data.gclid} queryParams=$hasQueryParams"
                        )
                    } else {
                        Logger.w(TAG, "Match fetch returned no data for appId=$appId")
                    }
                } catch (t: Throwable) {
                    Logger.w(TAG, "Match fetch failed: $t")
                }
            }
        }
    }

    private companion object {
        private const val TAG = "UserDataMatcher"
    }
}
