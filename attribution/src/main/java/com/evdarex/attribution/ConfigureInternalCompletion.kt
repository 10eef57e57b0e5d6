/*
 * Runs the rest of startup in a coroutine on the SDK scope. It ignores the throwable it is invoked
 * with and takes the outcome from the awaited remoteConfigDeferred instead. Once the config is
 * settled, the steps run in a fixed order: apply the config, wait for storageJob, start the match
 * fetch, collect the pending-event and install jobs, then time the run and notify the listener.
 */
package com.evdarex.attribution

import com.evdarex.attribution.internal.core.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Completes startup once the preceding job has finished.
 *
 * If authentication fails: disable, clear any queued events, signal attribution readiness,
 * and finish. If the config fetch fails for another reason: report the error and continue
 * with the placeholder config. In every case the initialization jobs are joined and
 * initialization completion is signalled.
 */
internal class ConfigureInternalCompletion(
    private val listener: InitListener?,
    private val configureStartTime: Long,
    private val mainThreadDuration: Long,
    private val storageJob: Job,
) : (Throwable?) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") throwable: Throwable?) {
        // Main.immediate runs the body at once when invoked on the main thread, up to the first
        // suspension at the await.
        AppstackAttributionSdk.scope.launch(Dispatchers.Main.immediate) {
            // Starts empty so the finally block joins nothing when the auth branch returns or an
            // earlier step throws.
            var initializationJobs: List<Job> = emptyList()
            try {
            val remoteConfig = try {
                AppstackAttributionSdk.components.remoteConfigDeferred.await().also { config ->
                    Logger.i("AppstackSdk", "Remote config fetched successfully: appId=${config.appId}")
                }
            } catch (authError: AuthenticationException) {
                Logger.e("AppstackSdk", "Authentication failed - SDK disabled", authError)
                AppstackAttributionSdk.recordInitError(authError)
                AppstackAttributionSdk.components.isDisabled = true
                AppstackAttributionSdk.discardPendingEvents()
                AppstackAttributionSdk.components.signalAttributionReady()
                // Returning from launch still runs the finally block, so completion is signalled
                // even for a disabled SDK.
                return@launch
            } catch (fetchError: Throwable) {
                Logger.e(
                    "AppstackSdk",
                    "Remote config fetch failed – using placeholder config with appId=${AppstackAttributionSdk.components.remoteConfig.appId}",
                    fetchError,
                )
                AppstackAttributionSdk.recordInitError(fetchError)
                listener?.onError(fetchError)
                AppstackAttributionSdk.components.remoteConfig
            }

            AppstackAttributionSdk.components.applyRemoteConfig(remoteConfig)
            withContext(Dispatchers.IO) {
                // join does not rethrow the storage job's failure, so a failed store still lets
                // the remaining steps run.
                storageJob.join()
            }
            AppstackAttributionSdk.runMatchFetch(remoteConfig)
            initializationJobs = AppstackAttributionSdk.flushPendingEvents() +
                listOfNotNull(AppstackAttributionSdk.sendInstallIfFirstLaunch())

            // A start time of 1000 and a current time of 1450 give 450ms.
            val totalDuration = System.currentTimeMillis() - configureStartTime
            Logger.i(
                "AppstackSdk",
                "Full initialization completed in ${totalDuration}ms (main thread: ${mainThreadDuration}ms)",
            )
            try {
                listener?.onInitialized(mainThreadDuration, totalDuration)
            } catch (listenerError: Throwable) {
                Logger.w("AppstackSdk", "InitListener.onInitialized threw: $listenerError")
            }
            } finally {
                // Because the jobs are joined before the signal, anything waiting on
                // initialization completion sees the flushed events and install send already
                // finished.
                initializationJobs.forEach { it.join() }
                AppstackAttributionSdk.components.signalInitializationComplete()
            }
        }
    }

}
