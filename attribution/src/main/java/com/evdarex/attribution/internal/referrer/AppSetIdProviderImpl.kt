/*
 * Supplies the Play Services AppSet ID through a suspending call, caching the outcome once it is
 * final and retrying after transient failures. getAppSetId reads the volatile resolved flag first.
 * Under the mutex it then either returns, joins the unfinished Deferred, or starts resolveAppSetId
 * in a private IO scope. resolveAppSetId runs the injectable lookup under a timeout and sorts the
 * outcome into final (an id, no id, or a permanent Play Services failure) or retryable (a timeout
 * or any other error). The default lookup bridges the Play Services Task into a continuation and
 * maps the result to AppSetId.
 */
package com.evdarex.attribution.internal.referrer

import android.content.Context
import com.evdarex.attribution.internal.core.Logger
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Default implementation of [AppSetIdProvider].
 *
 * AppSet ID is retrieved asynchronously via Google Play Services
 * (Task API bridged to a suspend function with a 5-second timeout).
 *
 * On success the resolved [AppSetId] is cached in memory and returned
 * for all subsequent calls within the process lifetime. A failed or
 * timed-out lookup is NOT cached, so the next call retries the lookup.
 *
 * Handles Play Services unavailability gracefully by returning null.
 */
internal class AppSetIdProviderImpl(
    private val context: Context,
    // Resolves the id; defaults to the Play Services client.
    private val lookup: suspend (Context) -> AppSetId? = ::lookupAppSetId,
) : AppSetIdProvider {

    // Scope that owns the in-flight lookup through its own SupervisorJob.
    // A lookup is never parented to the caller's coroutine, so a
    // getAppSetId() caller that is cancelled does not cancel the shared
    // in-flight lookup for the other waiters.
    private val lookupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Tracks the most recent lookup so concurrent getAppSetId() callers
    // await a single in-flight request instead of firing parallel lookups.
    // Guarded by mutex. A completed lookup is replaced by a new one on the
    // next call while the id is not yet resolved.
    private val mutex = Mutex()
    private var inFlight: Deferred<AppSetId?>? = null

    // Volatile for unsynchronized fast-path reads: `cached` is written
    // before `resolved`, so a reader that observes resolved == true
    // observes the matching `cached` id.
    @Volatile private var cached: AppSetId? = null

    @Volatile private var resolved = false

    override suspend fun getAppSetId(): AppSetId? {
        // Fast path: already resolved, no lookup required.
        if (resolved) return cached

        val awaited = mutex.withLock {
            // Re-check inside the lock in case a concurrent caller resolved
            // while we waited for the mutex.
            when {
                // A null from withLock means another caller already resolved, so the elvis below
                // returns cached without awaiting anything.
                resolved -> null
                // Two callers arriving together: the first stores a new Deferred, and the second
                // finds it not yet completed and awaits the same one, so only one lookup runs.
                inFlight?.isCompleted == false -> inFlight
                // Start the lookup in the provider's own scope (never the
                // caller's).
                else -> lookupScope.async { resolveAppSetId() }.also { inFlight = it }
            }
        } ?: return cached

        // A null result from a timed-out or failed lookup falls back to cached, which stays null
        // unless a successful lookup has stored an id.
        return awaited.await() ?: cached
    }

    /**
     * Perform the actual AppSet ID lookup.
     *
     * On success: caches the id (or the absence of one) and marks it
     * resolved. On failure/timeout: leaves [resolved] false so the next
     * caller retries, except for permanent Play Services failures, which
     * are marked resolved.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun resolveAppSetId(): AppSetId? {
        return try {
            // The timeout bounds the whole injected lookup, including the Play Services Task wait,
            // to TIMEOUT_MS (5000 ms).
            val result = withTimeout(TIMEOUT_MS) { lookup(context) }
            cached = result
            resolved = true
            val message = if (result != null) {
                "App set ID retrieved successfully (scope=${result.scope})"
            } else {
                "App set ID unavailable: empty id"
            }
            Logger.d(TAG, message)
            result
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so this catch
            // must stay above the general cancellation catch, or timeouts would be rethrown
            // instead of turning into a retryable null.
            Logger.d(
                TAG,
                "App set ID lookup timed out after ${TIMEOUT_MS}ms, " +
                    "will retry on next call: ${e.message}",
            )
            null
        } catch (ce: CancellationException) {
            // Rethrow so cancellation is never swallowed; `resolved` stays
            // false so a later call retries.
            throw ce
        } catch (e: ApiException) {
            // Only resolved is set here; cached keeps its null value, so the fast path afterwards
            // returns null.
            if (isPermanentPlayServicesFailure(e.statusCode)) {
                Logger.d(
                    TAG,
                    "App set ID unavailable on this device " +
                        "(status=${e.statusCode})",
                )
                // A permanent device state is not transient — cache it as
                // resolved (null) so we stop retrying on every call.
                resolved = true
            } else {
                Logger.d(
                    TAG,
                    "App set ID lookup failed, will retry on next call: ${e.message}",
                )
            }
            null
        } catch (e: Exception) {
            Logger.d(
                TAG,
                "App set ID lookup failed, will retry on next call: ${e.message}",
            )
            null
        }
    }

    /**
     * Whether an [ApiException] status from AppSet lookup is treated as a
     * permanent device condition rather than a transient failure worth
     * retrying.
     */
    private fun isPermanentPlayServicesFailure(status: Int): Boolean =
        when (status) {
            // Only these four statuses count as permanent; any other ApiException status takes the
            // retry branch.
            ConnectionResult.SERVICE_MISSING,
            ConnectionResult.SERVICE_DISABLED,
            ConnectionResult.SERVICE_INVALID,
            ConnectionResult.API_UNAVAILABLE -> true
            else -> false
        }

    /**
     * Stateless helpers for the default lookup; they touch no instance fields.
     */
    companion object {
        private const val TAG = "AppSetIdProvider"
        private const val TIMEOUT_MS = 5000L

        /**
         * Retrieve the AppSet ID from Google Play Services and map it to
         * the SDK-owned [AppSetId] value object. Returns null if the device
         * has no id; failures surfaced via the Task propagate as exceptions,
         * and a cancelled Task cancels the continuation.
         */
        private suspend fun lookupAppSetId(context: Context): AppSetId? =
            suspendCancellableCoroutine { continuation ->
                AppSet.getClient(context)
                    .appSetIdInfo
                    .addOnSuccessListener { info ->
                        if (continuation.isActive) {
                            // The isActive guard skips resuming when the coroutine was already
                            // cancelled, for example by the timeout in resolveAppSetId.
                            continuation.resume(toAppSetId(info))
                        }
                    }
                    .addOnFailureListener { e ->
                        if (continuation.isActive) {
                            // The Task's exception, for example an ApiException, reaches
                            // resolveAppSetId, which uses it to choose between retrying and
                            // marking the id resolved.
                            continuation.resumeWithException(e)
                        }
                    }
                    .addOnCanceledListener {
                        // Cancelling the continuation raises a CancellationException that
                        // resolveAppSetId rethrows, so resolved stays false.
                        continuation.cancel()
                    }
            }

        /**
         * Map an [AppSetIdInfo] to the SDK-owned [AppSetId].
         *
         * A blank id yields null regardless of scope, and a non-blank id
         * yields the id together with its scope (APP / DEVELOPER / UNKNOWN).
         */
        private fun toAppSetId(info: AppSetIdInfo?): AppSetId? {
            if (info == null) return null
            val appSetId = info.id
            // An id of "" or only whitespace gives null, which resolveAppSetId caches as a
            // resolved absent id, so it is not looked up again.
            if (appSetId.isBlank()) return null
            return AppSetId(id = appSetId, scope = toAppSetIdScope(info.scope))
        }

        /**
         * Any scope value other than the two known constants maps to UNKNOWN instead of failing.
         */
        private fun toAppSetIdScope(scope: Int): AppSetIdScope = when (scope) {
            AppSetIdInfo.SCOPE_DEVELOPER -> AppSetIdScope.DEVELOPER
            AppSetIdInfo.SCOPE_APP -> AppSetIdScope.APP
            else -> AppSetIdScope.UNKNOWN
        }
    }
}
