/*
 * Serves as the single entry point of the attribution SDK. configure builds the shared Components
 * once under initLock, then hands the remaining work to background coroutines and to a completion
 * handler on the remote-config deferred. The install event and the match fetch are each gated by
 * pure decision functions over persisted timestamps and flags. Events sent before the SDK is ready
 * wait in a buffer until they are flushed or discarded. Most public calls read the lateinit
 * components, so they check isConfigured first and, before configure, return null, an empty result
 * or nothing. A customer user id set before configure is staged and applied during initialization,
 * and one set afterwards is written straight to storage; a generation counter keeps deleteUserData
 * from clearing an id that was set while its delete was in flight.
 */
package com.evdarex.attribution

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.work.WorkManager
import com.evdarex.attribution.internal.core.Components
import com.evdarex.attribution.internal.core.Config
import com.evdarex.attribution.internal.core.GclidSanitizer
import com.evdarex.attribution.internal.core.Logger
import com.evdarex.attribution.internal.core.PendingEventBuffer
import com.evdarex.attribution.internal.core.SdkInfo
import com.evdarex.attribution.internal.model.EventServerLogRequest
import com.evdarex.attribution.internal.model.EventUserData
import com.evdarex.attribution.internal.model.RemoteConfig
import com.evdarex.attribution.internal.model.UTMParameters
import com.evdarex.attribution.internal.model.UserData
import com.evdarex.attribution.internal.network.InternetPermissionChecker
import com.evdarex.attribution.internal.network.NetworkClient
import com.evdarex.attribution.internal.referrer.DeviceIdentifiers
import com.evdarex.attribution.internal.storage.StorageProvider
import java.io.File
import java.net.URLDecoder
import java.util.UUID
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Public API entry point for the Appstack Android SDK.
 */
object AppstackAttributionSdk {

    /**
     * Result of decideMatchFetchAction; runMatchFetch branches on it, and only FETCH goes on to
     * read the referrer and start a match job.
     */
    enum class MatchFetchAction { SKIP_DISABLED, SKIP_TOO_FAR, FETCH }

    /**
     * The SupervisorJob keeps a failing child coroutine, such as the install send or the storage
     * job, from cancelling its siblings or the scope itself. Main.immediate runs launched work at
     * once when the caller is already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Guards the one-time creation of components, the staged customer user id and
     * customerUserIdGeneration, so that configure, setCustomerUserId and deleteUserData see each
     * other's updates in a single order.
     */
    private val initLock = Any()

    /**
     * Assigned only by initializeComponents, and only after the INTERNET permission check passes,
     * so isConfigured stays false after a failed attempt and a later configure can try again.
     */
    internal lateinit var components: Components

    // region deferred event buffer (events fired before ready are held, flushed on enable)

    private val pendingEvents = PendingEventBuffer()

    // endregion

    @Volatile
    private var endpointBaseUrlOverride: String? = null

    /**
     * Customer User ID staged for application once [configure] runs initialization.
     */
    @Volatile
    private var stagedCustomerUserId: StagedCustomerUserId? = null

    /**
     * Monotonic generation counter for the customer-user-id identity sub-state. Bumped by
     * every [setCustomerUserId] call so [deleteUserData] can detect that an identity change
     * raced its in-flight delete (the clear is generation-scoped: a stale binding that no
     * longer matches the cached value is left alone). Guarded by [initLock].
     */
    private var customerUserIdGeneration: Long = 0L

    /**
     * Wrapping the value lets a null field mean that nothing is staged, while a staged instance
     * holding null means that the id should be cleared when configure applies it.
     */
    private data class StagedCustomerUserId(val value: String?)

    /**
     * Last error, if any, recorded during [configure].
     */
    @JvmStatic
    @Volatile
    var lastInitError: Throwable? = null
        /**
         * Only this object can assign it: configureInternal clears it at the start of each
         * attempt, and initializeComponents or recordInitError set it.
         */
        private set

    /** Records [lastInitError]. */
    internal fun recordInitError(t: Throwable?) {
        // Overwrites any earlier value; passing null clears the recorded error.
        this.lastInitError = t
    }

    /**
     * Initialize the Appstack SDK (Android-only).
     *
     * This causes the SDK to collect install referrer data, send an install event,
     * and fetch remote configuration for the app.
     * Call this method from your Application class's onCreate() method.
     *
     * @param context The application context
     * @param apiKey Your Appstack API key
     * @param logLevel SDK diagnostic log verbosity. A level always includes everything below it
     *   on the ladder (ERROR ⊂ WARN ⊂ INFO ⊂ DEBUG). Defaults to [LogLevel.INFO].
     * @param listener Optional callback to receive initialization completion notification
     * @param customerUserId Host-app customer ID to apply once the SDK initializes.
     */
    @JvmStatic
    @JvmOverloads
    fun configure(
        context: Context,
        apiKey: String,
        logLevel: LogLevel = LogLevel.INFO,
        listener: InitListener? = null,
        customerUserId: String? = null,
    ) {
        // Shares the configure path with configureWrapper; the only difference is that no wrapper
        // version is placed in the Config.
        configureInternal(
            context = context,
            apiKey = apiKey,
            logLevel = logLevel,
            listener = listener,
            customerUserId = customerUserId,
            wrapperBridgeVersion = null,
        )
    }

    /**
     * Update the event-time Customer ID without touching SDK initialization.
     */
    @JvmStatic
    fun setCustomerUserId(customerUserId: String?) {
        // Normalizing happens outside the lock. Blank or whitespace-only input becomes null, so
        // setCustomerUserId("  ") clears the id instead of storing spaces.
        val normalized = normalizeCustomerUserId(customerUserId)
        synchronized(initLock) {
            // Bumped on every call, even before configure or when the value is unchanged.
            // deleteUserData compares against it, so any set issued during a delete counts as a
            // change of identity.
            customerUserIdGeneration++
            if (isConfigured()) {
                // Once configured, the value goes straight to storage. Holding the lock keeps the
                // write from interleaving with deleteUserData's final generation check.
                writeCustomerUserId(components.storage, normalized)
            } else {
                // Before configure, only the latest call is kept: a second staging replaces the
                // first, and applyConfigureCustomerUserId reads it during initialization.
                stagedCustomerUserId = StagedCustomerUserId(normalized)
                Logger.d(MESSAGE_TAG, "Customer user id staged until configure() runs")
            }
        }
    }

    /**
     * Hidden internal API to define a custom endpoint base URL before [configure].
     * Not part of the documented public surface.
     *
     * The override is captured into [Config.endpointBaseUrl] at the next
     * [configure] call. Calling this after [configure] has no effect.
     */
    @InternalAppstackApi
    @JvmStatic
    fun setProxyUrl(url: String) {
        // Read once by configureInternal when it builds the Config; the field is volatile so a
        // value set on another thread is visible there.
        endpointBaseUrlOverride = url
    }

    /**
     * Hidden internal API used by wrapper SDKs to initialize the native SDK.
     *
     * The [wrapperVersion] string is passed into the configuration and sent
     * with the install event.
     */
    @InternalAppstackApi
    @JvmStatic
    @JvmOverloads
    fun configureWrapper(
        context: Context,
        apiKey: String,
        wrapperVersion: String,
        logLevel: LogLevel = LogLevel.INFO,
        listener: InitListener? = null,
        customerUserId: String? = null,
    ) {
        // Same path as configure, but the wrapper version travels in the Config, and
        // buildInstallEvent sends it as its last argument.
        configureInternal(
            context = context,
            apiKey = apiKey,
            logLevel = logLevel,
            listener = listener,
            customerUserId = customerUserId,
            wrapperBridgeVersion = wrapperVersion,
        )
    }

    /**
     * Two checks of isConfigured: a lock-free fast path for repeat calls, then a second check
     * under initLock so that only one of two concurrent first calls builds components. The return
     * inside synchronized exits this whole method, because synchronized is an inline function.
     */
    private fun configureInternal(
        context: Context,
        apiKey: String,
        logLevel: LogLevel,
        listener: InitListener?,
        customerUserId: String?,
        wrapperBridgeVersion: String?,
    ) {
        // Start timestamp used for the main-thread duration log and handed to the remote-config
        // completion handler.
        val configureStartTime = System.currentTimeMillis()

        if (isConfigured()) {
            logIgnoredRepeatConfigure(customerUserId)
            return
        }

        // Runs on every first-time attempt, including one that then fails the permission check. It
        // happens before the lock, so the WorkManager call is not made while initLock is held.
        cancelLegacyConfigRefreshWork(context)

        // A URL passed to setProxyUrl before this point wins over the built-in default; the Config
        // keeps whichever is chosen for the life of the process.
        val endpointBaseUrl =
            endpointBaseUrlOverride ?: "https://api.event.example/android/"
        val effectiveConfig = Config(
            apiKey = apiKey,
            endpointBaseUrl = endpointBaseUrl,
            logLevel = logLevel,
            wrapperVersion = wrapperBridgeVersion,
        )

        // The block yields the permission error or null. Building the error inside the lock but
        // reporting it outside keeps the host listener from running while initLock is held.
        val initError = synchronized(initLock) {
            if (isConfigured()) {
                logIgnoredRepeatConfigure(customerUserId)
                return
            }

            // Clears any error left by an earlier failed attempt, so lastInitError describes only
            // this attempt.
            lastInitError = null
            // The level is set before the components are built, so logging during construction
            // already uses the requested verbosity.
            Logger.setLevel(effectiveConfig.logLevel)

            val error = initializeComponents(context, effectiveConfig, listener)
            if (error == null) {
                // The customer user id is applied under the same lock as setCustomerUserId. A
                // concurrent set therefore either stages before this point and is applied here, or
                // runs afterwards and writes to the new storage directly.
                applyConfigureCustomerUserId(components.storage, customerUserId)
            }
            error
        }

        // On a missing permission, components stay unset and nothing below runs, so no background
        // work starts.
        initError?.let { error ->
            reportMissingInternetPermission(error, listener)
            return
        }

        Logger.i(
            MESSAGE_TAG,
            "Init started v=${SdkInfo.VERSION} endpoint=${effectiveConfig.endpointBaseUrl} appId=${components.remoteConfig.appId}",
        )

        // Covers only the synchronous part, from entry through component construction and customer
        // id handling; storage and network work start afterwards.
        val mainThreadDuration = System.currentTimeMillis() - configureStartTime
        Logger.d(MESSAGE_TAG, "Main thread initialization completed in ${mainThreadDuration}ms")

        // Storage operations are deferred to coroutines to avoid blocking the main thread.
        val storageJob = scope.launch(Dispatchers.IO) { storeStartupState(context) }

        // The handler runs once the remote config deferred completes, whether it succeeds or
        // fails. It receives the storage job so it can coordinate with the IO work launched above.
        components.remoteConfigDeferred.invokeOnCompletion(
            ConfigureInternalCompletion(
                listener = listener,
                configureStartTime = configureStartTime,
                mainThreadDuration = mainThreadDuration,
                storageJob = storageJob,
            ),
        )
    }

    /**
     * Suspends until the match job finishes, or returns early on a skip. Both skip branches signal
     * attribution readiness before returning, so the ready signal is never left pending on a skip.
     */
    internal suspend fun runMatchFetch(rc: RemoteConfig) {
        val skipAction =
            decideMatchFetchAction(
                components.isDisabled,
                rc.enabled,
                shouldSendInstallEvent(components.storage)
            )
        // Example: local disabled false, remote enabled true, but the first run is two days away
        // from the install time, so shouldSendInstallEvent is false and the result is
        // SKIP_TOO_FAR.
        when (skipAction) {
            MatchFetchAction.SKIP_DISABLED -> {
                Logger.d(MESSAGE_TAG, "Skipping match fetch: SDK disabled")
                components.signalAttributionReady()
                return
            }

            MatchFetchAction.SKIP_TOO_FAR -> {
                Logger.d(
                    MESSAGE_TAG,
                    "Skipping match fetch: app install date too far from SDK first run",
                )
                components.signalAttributionReady()
                return
            }

            MatchFetchAction.FETCH -> {}
        }

        // The referrer is read on the IO dispatcher. A null referrer, or one without a raw value,
        // passes an empty string to the matcher.
        val referrer = withContext(Dispatchers.IO) { fetchInstallReferrer() }

        val matchJob =
            components.userDataMatcher.refreshIfNeeded(rc.appId, referrer?.rawReferrer ?: "")
        // The completion handler is attached before join, so it runs even if this coroutine is
        // cancelled while waiting.
        matchJob.invokeOnCompletion(RunMatchFetchCompletion)
        // Keeps the caller suspended until matching ends, so the work that follows runMatchFetch
        // sees the match outcome.
        matchJob.join()
    }

    /**
     * Cancels a leftover unique-work entry of the legacy config-refresh worker.
     */
    private fun cancelLegacyConfigRefreshWork(context: Context) {
        // WorkManager.getInstance throws if WorkManager was never initialized in the host app. Any
        // failure is only logged, so configure continues.
        try {
            WorkManager.getInstance(context)
                .cancelUniqueWork(LEGACY_CONFIG_REFRESH_WORK_NAME)
        } catch (t: Throwable) {
            // Cleanup is best-effort.
            Logger.d(MESSAGE_TAG, "Skipping legacy config-refresh cleanup: $t")
        }
    }

    /**
     * Verifies the INTERNET permission and constructs [Components]. Returns the
     * missing-permission error (already recorded as [lastInitError]) so the caller
     * can notify exactly once outside the init lock, or `null` on success.
     */
    private fun initializeComponents(
        context: Context,
        effectiveConfig: Config,
        listener: InitListener?,
    ): IllegalStateException? {
        // The error is also stored in lastInitError before it is returned, so hosts without a
        // listener can still inspect it.
        if (!InternetPermissionChecker.isGranted(context)) {
            return InternetPermissionChecker.missingPermissionError()
                .also { lastInitError = it }
        }
        // The lateinit assignment is what flips isConfigured to true; everything that follows may
        // read components.
        components = Components.makeDefault(context, effectiveConfig, listener)
        return null
    }

    private fun reportMissingInternetPermission(
        error: IllegalStateException,
        listener: InitListener?,
    ) {
        Logger.e(MESSAGE_TAG, error.message ?: "Missing INTERNET permission", error)
        // An exception thrown by the host's onError is caught and logged, so a faulty listener
        // cannot break configure.
        try {
            listener?.onError(error)
        } catch (t: Throwable) {
            Logger.w(MESSAGE_TAG, "InitListener.onError threw: $t")
        }
    }

    /**
     * isDebug is accepted but ignored; every other argument is forwarded unchanged to the current
     * configure.
     */
    @Deprecated(
        message =
            "isDebug is no longer used (the debug overlay was removed). " +
                "Drop it and use logLevel = LogLevel.DEBUG for diagnostics.",
        replaceWith = ReplaceWith(
            "configure(context, apiKey, logLevel, listener, customerUserId)",
        ),
    )
    @JvmStatic
    @JvmOverloads
    fun configure(
        context: Context,
        apiKey: String,
        isDebug: Boolean,
        logLevel: LogLevel = LogLevel.INFO,
        listener: InitListener? = null,
        customerUserId: String? = null,
    ) = configure(context, apiKey, logLevel, listener, customerUserId)

    /**
     * Both isDebug and endpointBaseUrl are dropped. The URL never reaches the Config; only
     * setProxyUrl changes the endpoint.
     */
    @Deprecated(
        message =
            "isDebug and endpointBaseUrl are no longer used. " +
                "Drop them from your configure() call.",
        replaceWith = ReplaceWith(
            "configure(context, apiKey, logLevel, listener, customerUserId)",
        ),
    )
    @JvmStatic
    @JvmOverloads
    fun configure(
        context: Context,
        apiKey: String,
        isDebug: Boolean,
        endpointBaseUrl: String,
        logLevel: LogLevel = LogLevel.INFO,
        listener: InitListener? = null,
        customerUserId: String? = null,
    ) = configure(context, apiKey, logLevel, listener, customerUserId)

    /**
     * The endpointBaseUrl argument is discarded in the same way, so calling this overload behaves
     * exactly like the plain configure.
     */
    @Deprecated(
        message =
            "endpointBaseUrl is no longer a public option; drop it from your " +
                "configure() call. This overload will be removed in the next " +
                "major version.",
        replaceWith = ReplaceWith(
            "configure(context, apiKey, logLevel, listener, customerUserId)",
        ),
        level = DeprecationLevel.WARNING,
    )
    @JvmStatic
    @JvmOverloads
    fun configure(
        context: Context,
        apiKey: String,
        endpointBaseUrl: String,
        logLevel: LogLevel = LogLevel.INFO,
        listener: InitListener? = null,
        customerUserId: String? = null,
    ) = configure(context, apiKey, logLevel, listener, customerUserId)

    /**
     * Send a custom or predefined semantic event.
     *
     * INSTALL events are ignored here because the SDK sends them automatically.
     *
     * An event fired before the SDK is ready is held in a buffer and replayed once
     * the SDK is enabled. If the SDK resolves to disabled, the buffered events are
     * discarded rather than sent. When the buffer is full, further early events are
     * dropped.
     */
    @JvmStatic
    fun sendEvent(
        event: EventType,
        name: String? = null,
        parameters: Map<String, Any>? = null,
    ) {
        // Checked before the buffer, so an INSTALL request is never buffered or counted against
        // the buffer capacity.
        if (event == EventType.INSTALL) {
            Logger.d(MESSAGE_TAG, "sendEvent ignored – INSTALL events are sent automatically by the SDK")
            return
        }

        // The buffer decides: SEND_NOW dispatches immediately, BUFFERED holds the event for
        // flushPendingEvents, and the two DROPPED outcomes discard it with only a log line.
        when (pendingEvents.offer(event, name, parameters)) {
            PendingEventBuffer.Offer.SEND_NOW -> dispatchEvent(event, name, parameters)
            PendingEventBuffer.Offer.BUFFERED ->
                Logger.d(MESSAGE_TAG, "sendEvent deferred until SDK ready (buffered=${pendingEvents.pendingCount()})")
            PendingEventBuffer.Offer.DROPPED_FULL ->
                Logger.w(MESSAGE_TAG, "sendEvent buffer full (${PendingEventBuffer.DEFAULT_MAX_SIZE}) before SDK ready – dropping event")
            PendingEventBuffer.Offer.DROPPED_DISABLED ->
                Logger.d(MESSAGE_TAG, "sendEvent ignored – SDK disabled")
        }
    }

    /** Dispatches an event immediately if the SDK is enabled; null otherwise. */
    private fun dispatchEvent(
        event: EventType,
        name: String?,
        parameters: Map<String, Any>?,
    ): Job? = if (components.isDisabled || !components.remoteConfig.enabled) {
        // A null result means nothing was sent, because either the local disabled flag or the
        // remote config's enabled flag blocked it.
        null
    } else {
        components.eventTracker.trackEvent(event, name, parameters)
    }

    /**
     * Opens the buffer and dispatches every deferred event. Called once the
     * remote config has loaded and the SDK is enabled. Returns the send jobs.
     */
    internal fun flushPendingEvents(): List<Job> {
        // open() returns the held events. An empty list returns at once without logging.
        val pending = pendingEvents.open()
        if (pending.isEmpty()) return emptyList()

        Logger.d(MESSAGE_TAG, "Flushing ${pending.size} event(s) deferred before SDK was ready")
        // Events are replayed in buffer order, and mapNotNull leaves out those that dispatchEvent
        // declined, so the list can be shorter than the number of pending events.
        return pending.mapNotNull { dispatchEvent(it.type, it.name, it.parameters) }
    }

    /**
     * Opens the buffer and drops every deferred event. Called once the remote
     * config has loaded but the SDK resolved to disabled, so deferred events must
     * not be sent.
     */
    internal fun discardPendingEvents() {
        // discard() reports how many events were dropped; nothing is logged when the count is
        // zero.
        val dropped = pendingEvents.discard()
        if (dropped > 0) {
            Logger.d(MESSAGE_TAG, "Discarded $dropped event(s) deferred before SDK was disabled")
        }
    }

    // region app link handling

    /**
     * Parse an App Link [Intent] and return its [AppLinkResult].
     *
     * This is a pure, synchronous parser; it does not require [configure]. Call it from your
     * [Activity]'s `onNewIntent()` / `onCreate()` to handle deep links manually. Returns null
     * for non-VIEW actions or intents without a data URI. The optional [options] validation
     * runs before any host/scheme-specific handling (see [LinkOptions]).
     *
     * @param intent The incoming intent to inspect.
     * @param options Optional domain-validation options; see [LinkOptions]. Defaults to no
     *   validation, accepting every host.
     */
    @JvmStatic
    @JvmOverloads
    fun handleAppLink(intent: Intent, options: LinkOptions = LinkOptions()): AppLinkResult? {
        // Both conditions are needed: non-VIEW intents and VIEW intents without data fall through
        // to the null return.
        val uri = intent.data
        if (intent.action == Intent.ACTION_VIEW && uri != null) {
            return handleAppLink(uri, options)
        }
        Logger.d(MESSAGE_TAG, "handleAppLink: not an App Link intent, ignoring")
        return null
    }

    /**
     * Parse a raw deep-link [Uri] and return its [AppLinkResult].
     *
     * This is a pure, synchronous parser; it does not require [configure]. Use it to parse
     * deep-link URIs that you already extracted yourself.
     *
     * @param uri The deep-link URI to parse.
     * @param options Optional domain-validation options; see [LinkOptions]. Defaults to no
     *   validation, accepting every host.
     */
    @JvmStatic
    @JvmOverloads
    fun handleAppLink(uri: Uri, options: LinkOptions = LinkOptions()): AppLinkResult? {
        // Domain validation runs before parsing, so a rejected host returns null without
        // AppLinkParser ever seeing the URI.
        if (!options.accepts(uri)) return null
        return AppLinkParser.parse(uri)
    }

    // endregion

    // region user data

    @JvmStatic
    suspend fun deleteUserData() {
        // Capture the live components under the lock. The target for the device-scoped
        // server delete is the device's installation (appstack_id). [setCustomerUserId]
        // only mutates `components.storage` and never replaces this instance, so holding
        // it here keeps an in-flight server delete tied to the installation it was issued for.
        data class DeleteUserTarget(val components: Components, val identityGeneration: Long)
        // The return inside synchronized leaves deleteUserData when the SDK is not configured,
        // while return@synchronized null ends only the block, and the elvis return then exits.
        // Both cases skip every delete step.
        val target = synchronized(initLock) {
            if (!isReady()) {
                Logger.w(MESSAGE_TAG, "deleteUserData called before configure() – ignoring")
                return
            }
            if (components.isDisabled) return@synchronized null
            /**
             * Captures the generation current at the start, for comparison once the server and
             * local deletes finish.
             */
            DeleteUserTarget(components, customerUserIdGeneration)
        } ?: return

        // Waits for initialization, because the installation id and network client may not be
        // usable before it completes.
        target.components.initializationDeferred.await()
        // Checked again because the SDK can become disabled during initialization, for example
        // after an authentication failure.
        if (target.components.isDisabled) return

        val appstackId = target.components.installationIdProvider.getInstallationId()
        // If the server call throws, the exception propagates and both local clears below are
        // skipped.
        target.components.network.deleteUserData(appstackId)
        target.components.userDataRepository.clearUserData()

        // Finally drop the persisted customer user id. Generation-guarded: a
        // setCustomerUserId() that raced the in-flight server delete changed the binding,
        // so the stale clear must leave the new id untouched.
        synchronized(initLock) {
            // Example: the target captured generation 5, and a setCustomerUserId during the server
            // call raised it to 6. Since 6 is not 5, the newly set id is left in storage.
            if (customerUserIdGeneration == target.identityGeneration) {
                target.components.storage.remove(CUSTOMER_USER_ID_STORAGE_KEY)
            }
        }
    }

    /**
     * Get stored attribution params.
     *
     * Returns match-related data (gclid, deeplinkId, query params) if available.
     * Otherwise parses [rawReferrer] as a query string when it is given and not blank,
     * and returns an empty map if neither is available.
     *
     * @param rawReferrer Optional raw install referrer used as a fallback.
     * @return Stored match parameters, parsed referrer parameters, or empty map.
     */
    @JvmStatic
    @JvmOverloads
    fun getAttributionParams(rawReferrer: String? = null): Map<String, String> {
        // Return cached stored params if present - single source of truth
        if (isConfigured()) {
            // Only a configured SDK has stored user data; otherwise the method goes straight to
            // the raw-referrer fallback.
            val storedUserData = components.userDataRepository.getStoredUserData()
            val cached = mutableMapOf<String, String>()

            // Prefer the full raw query params
            storedUserData?.queryParams?.let { rawParams ->
                cached.putAll(rawParams)
            }

            // deeplink_id and gclid are written after the raw query params, so they replace
            // same-named keys. If sanitizeGclid returns null, any gclid already copied from
            // queryParams stays.
            storedUserData?.deeplinkId?.let { cached["deeplink_id"] = it }
            sanitizeGclid(storedUserData?.gclid)?.let { cached["gclid"] = it }

            // Any non-empty cached map wins, and rawReferrer is then ignored entirely.
            if (cached.isNotEmpty()) {
                Logger.d(MESSAGE_TAG, "getAttributionParams returning cached match params: keys=${cached.keys} size=${cached.size}")
                return cached
            } else {
                Logger.d(MESSAGE_TAG, "getAttributionParams no cached match params available; storedUserData.keys=${storedUserData?.queryParams?.keys}")
            }
        }

        // Fallback to direct rawReferrer parsing if provided and no cached params found
        val effectiveRawReferrer = rawReferrer?.takeIf { it.isNotBlank() }
        // Blank input is treated as absent, so " " returns an empty map.
        if (effectiveRawReferrer != null) {
            return try {
                // Try to parse as query string (key=value&key2=value2 format)
                val decoded = URLDecoder.decode(effectiveRawReferrer, "UTF-8")
                // Example: "utm_source%3Dgoogle%26utm_medium%3Dcpc" decodes to
                // "utm_source=google&utm_medium=cpc" and yields {utm_source=google,
                // utm_medium=cpc}.
                val params = mutableMapOf<String, String>()

                decoded.split("&").forEach { pair ->
                    val parts = pair.split("=", limit = 2)
                    // Pieces without "=" are skipped. limit = 2 keeps later equals signs in the
                    // value, so "a=b=c" maps a to "b=c". A repeated key keeps its last value.
                    if (parts.size == 2) {
                        val key = URLDecoder.decode(parts[0], "UTF-8")
                        val value = URLDecoder.decode(parts[1], "UTF-8")
                        params[key] = value
                    }
                }

                // A decoding error on any piece goes to the catch below and discards the pairs
                // already parsed.
                Logger.d(MESSAGE_TAG, "getAttributionParams parsed ${params.size} params from raw referrer")
                params
            } catch (e: Exception) {
                Logger.d(MESSAGE_TAG, "Failed to parse raw referrer: $e")
                emptyMap()
            }
        }

        // No match data cached and no rawReferrer provided
        return emptyMap()
    }

    @JvmStatic
    suspend fun awaitAttributionParams(rawReferrer: String? = null): Map<String, String> {
        // Before configure there is nothing to await, so an empty map is returned even when
        // rawReferrer is given.
        if (!isReady()) {
            return emptyMap()
        }

        // Suspends until the attribution match deferred completes, so the following read sees
        // whatever the match stored.
        components.attributionMatchDeferred.await()
        return getAttributionParams(rawReferrer)
    }

    @JvmStatic
    fun getAppstackId(): String? = if (isConfigured()) {
        components.installationIdProvider.getInstallationId()
    } else {
        // Before configure no installation id is available.
        null
    }

    /**
     * Manually refresh remote configuration.
     *
     * It respects the disabled state - if the SDK is disabled, the refresh will be
     * silently skipped.
     *
     * The method will update the config if it has changed (e.g., SDK was disabled
     * or re-enabled), ensuring the disabled state can be properly checked using
     * [isSdkDisabled] or [isEnabled].
     *
     * @throws AuthenticationException if authentication fails
     * @see isSdkDisabled
     * @see isEnabled
     */
    @JvmStatic
    suspend fun refreshConfig() {
        if (!isReady()) {
            Logger.w(MESSAGE_TAG, "refreshConfig called before configure() – ignoring")
            return
        }

        // A locally disabled SDK skips the network call entirely, with no log.
        if (components.isDisabled) {
            return
        }

        try {
            val newConfig = components.network.fetchRemoteConfig()
            // Only a config that differs from the current one is applied, so a refresh with an
            // unchanged config leaves the state untouched.
            components.updateRemoteConfigIfChanged(newConfig)
        } catch (e: AuthenticationException) {
            Logger.e(MESSAGE_TAG, "Authentication failed during config refresh - SDK disabled: $e")
            // An authentication failure disables the SDK locally before the exception is rethrown,
            // so later refreshes and sends stop.
            components.isDisabled = true
            throw e
        } catch (t: Throwable) {
            Logger.w(MESSAGE_TAG, "Failed to refresh remote config: $t")
            throw t
        }
    }

    /**
     * Uses the remote config flag, not the local disabled flag, so it is not the exact negation of
     * isSdkDisabled.
     */
    @JvmStatic
    fun isEnabled(): Boolean = isReady() && components.remoteConfig.enabled

    /**
     * Example: when configured, with the local flag false and remote enabled false, both isEnabled
     * and isSdkDisabled return false. Before configure, the results are false and true.
     */
    @JvmStatic
    fun isSdkDisabled(): Boolean = !isReady() || components.isDisabled

    /**
     * True only after initializeComponents assigned components, which means the permission check
     * passed.
     */
    @JvmStatic
    fun isConfigured(): Boolean = ::components.isInitialized

    /**
     * Currently the same test as isConfigured; the user-data and refresh paths call it.
     */
    private fun isReady(): Boolean = isConfigured()

    private fun applyConfigureCustomerUserId(storage: StorageProvider, customerUserId: String?) {
        // The staged value is applied first and cleared, so it is used at most once. A staged
        // clear (null value) removes any stored id.
        stagedCustomerUserId?.let { staged ->
            stagedCustomerUserId = null
            writeCustomerUserId(storage, staged.value)
        }
        // A non-blank configure argument overrides the staged value. Example:
        // setCustomerUserId("a") before configure, then configure with "b", leaves "b" stored;
        // with a null argument, "a" stays.
        val normalized = normalizeCustomerUserId(customerUserId) ?: return
        writeCustomerUserId(storage, normalized)
    }

    /**
     * Stores (or clears) the customer user id used for events. A null [normalized]
     * value removes the stored id.
     */
    private fun writeCustomerUserId(storage: StorageProvider, normalized: String?) {
        // Null means remove, so both setCustomerUserId(null) and blank input erase the stored id.
        if (normalized == null) {
            storage.remove(CUSTOMER_USER_ID_STORAGE_KEY)
            Logger.d(MESSAGE_TAG, "Customer user id cleared")
        } else {
            storage.putString(CUSTOMER_USER_ID_STORAGE_KEY, normalized)
            Logger.d(MESSAGE_TAG, "Customer user id set (${Logger.redact(normalized)})")
            Logger.internal(MESSAGE_TAG, "Customer user id set: $normalized")
        }
    }

    private fun normalizeCustomerUserId(raw: String?): String? {
        // Example: " abc " becomes "abc", while "" and "   " become null.
        return raw?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun logIgnoredRepeatConfigure(customerUserId: String?) {
        // A repeated configure that carries an id gets a warning, because that id is silently
        // dropped; setCustomerUserId is the way to change it.
        if (customerUserId != null) {
            Logger.w(
                MESSAGE_TAG,
                "configure() called again – ignoring. The customerUserId passed to it " +
                    "was NOT applied; use setCustomerUserId() to change the id after configure().",
            )
        } else {
            Logger.d(MESSAGE_TAG, "configure() called again – ignoring (already configured)")
        }
    }

    /**
     * Log tag shared by every message from this object.
     */
    private const val MESSAGE_TAG = "AppstackSdk"

    /** Unique work name of the legacy config-refresh worker. */
    private const val LEGACY_CONFIG_REFRESH_WORK_NAME = "AppstackConfigRefreshWorker"

    /**
     * Storage key written by writeCustomerUserId and removed by both the clear path and
     * deleteUserData.
     */
    private const val CUSTOMER_USER_ID_STORAGE_KEY = "appstack_customer_user_id"

    internal fun storeSdkFirstRunIfMissing(storage: StorageProvider) {
        // Written once: the first run's timestamp is kept, so later launches measure against the
        // SDK's first start.
        if (storage.getString(STORAGE_KEY_SDK_FIRST_RUN_TS_MS) != null) return
        storage.putString(STORAGE_KEY_SDK_FIRST_RUN_TS_MS, System.currentTimeMillis().toString())
    }

    internal fun storeAppInstallTimeIfAvailable(storage: StorageProvider, context: Context) {
        // Also written once. If the install time cannot be resolved, nothing is stored, and the
        // next call tries again.
        if (storage.getString(STORAGE_KEY_APP_INSTALL_TS_MS) != null) return
        resolveAppInstallTimeMs(context)
            ?.let { storage.putString(STORAGE_KEY_APP_INSTALL_TS_MS, it.toString()) }
    }

    private fun resolveAppInstallTimeMs(context: Context): Long? = runCatching {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        // Uses the package's firstInstallTime, falling back to the APK file's modification time.
        // Zero or negative values count as unknown, and any exception becomes null through
        // runCatching.
        packageInfo.firstInstallTime.takeIf { it > 0L }
            ?: context.applicationInfo.sourceDir?.let { File(it).lastModified() }
                ?.takeIf { it > 0L }
    }.getOrNull()

    private fun shouldSendInstallEvent(storage: StorageProvider): Boolean {
        // A missing or non-numeric timestamp returns true, so an unknown install time never blocks
        // the install event or the match fetch.
        val firstRunMs = getLongOrNull(storage, STORAGE_KEY_SDK_FIRST_RUN_TS_MS) ?: return true
        val installMs = getLongOrNull(storage, STORAGE_KEY_APP_INSTALL_TS_MS) ?: return true
        // Example: first run at 1,000,000,000,000 ms and install at 999,950,000,000 ms differ by
        // 50,000,000 ms, about 13.9 hours, which is within ONE_DAY_MS (86,400,000), so the result
        // is true.
        return abs(firstRunMs - installMs) <= ONE_DAY_MS
    }

    /**
     * toLongOrNull turns corrupt values into null instead of throwing.
     */
    private fun getLongOrNull(storage: StorageProvider, key: String): Long? =
        storage.getString(key)?.toLongOrNull()

    private const val STORAGE_KEY_SDK_FIRST_RUN_TS_MS = "appstack_sdk_first_run_ts_ms"
    private const val STORAGE_KEY_APP_INSTALL_TS_MS = "appstack_app_install_ts_ms"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the difference may be in either direction, since the
     * comparison uses abs.
     */
    private const val ONE_DAY_MS = 24L * 60L * 60L * 1000L

    /**
     * Pure decision for the attribution match-fetch gate, covering every
     * combination of the three input flags.
     */
    internal fun decideMatchFetchAction(
        isDisabled: Boolean,
        enabled: Boolean,
        shouldSendInstall: Boolean,
    ): MatchFetchAction = when {
        // The disabled check comes first, so (isDisabled=true, enabled=true,
        // shouldSendInstall=false) gives SKIP_DISABLED, not SKIP_TOO_FAR.
        isDisabled || !enabled -> MatchFetchAction.SKIP_DISABLED
        !shouldSendInstall -> MatchFetchAction.SKIP_TOO_FAR
        else -> MatchFetchAction.FETCH
    }

    /**
     * Outcome of the INSTALL send gate; see [decideInstallAction].
     */
    internal enum class InstallAction {
        /**
         * The flag is already stored, so no send is attempted.
         */
        ALREADY_SENT,
        SKIP_AND_MARK,
        DISABLED,
        SEND,
    }

    /**
     * Pure decision for the INSTALL send gate: already-sent flag, sdk/install
     * proximity, disabled state and remote-config enabled flag.
     */
    internal fun decideInstallAction(
        storage: StorageProvider,
        isDisabled: Boolean,
        enabled: Boolean,
    ): InstallAction = when {
        // The persisted flag is checked first, so a device that already sent or marked its install
        // never re-runs the other checks.
        storage.getString(STORAGE_KEY_INSTALL_SENT) != null ->
            InstallAction.ALREADY_SENT
        // The proximity check comes before the disabled check, so a too-far install is marked even
        // while disabled. Example: flag absent, first run two days after install, disabled true,
        // gives SKIP_AND_MARK.
        !shouldSendInstallEvent(storage) ->
            // Persist a marker so subsequent launches do not retry the check.
            InstallAction.SKIP_AND_MARK
        // Nothing is persisted in this case, so a later launch with the SDK enabled can still send
        // the install.
        isDisabled || !enabled ->
            InstallAction.DISABLED
        else ->
            InstallAction.SEND
    }

    internal fun sendInstallIfFirstLaunch(): Job? {
        val storage = components.storage
        return when (
            decideInstallAction(storage, components.isDisabled, components.remoteConfig.enabled)
        ) {
            // Both outcomes return without writing storage or starting a job.
            InstallAction.ALREADY_SENT, InstallAction.DISABLED -> null
            InstallAction.SKIP_AND_MARK -> {
                Logger.d(
                    MESSAGE_TAG,
                    "Skipping install event: app install date too far from SDK first run",
                )
                // The synchronous write stores the same flag a successful send writes, so later
                // launches return ALREADY_SENT.
                storage.putStringSync(STORAGE_KEY_INSTALL_SENT, "1")
                null
            }

            // The send runs on the IO dispatcher in the SDK scope; the returned Job lets callers
            // wait for it.
            InstallAction.SEND -> scope.launch(Dispatchers.IO) {
                buildAndSendInstallEvent(storage)
            }
        }
    }

    /**
     * Builds the `EventServerLogRequest` payload sent to `/android/v2/events`.
     * Prefers the match-refreshed gclid, falling back to the raw install referrer
     * when match data is absent. Deeplink and referrer fields ride inside
     * `event_user_data`.
     */
    internal fun buildInstallEvent(
        appstackId: String,
        appId: String,
        identifiers: DeviceIdentifiers,
        customerUserId: String?,
        referrer: UTMParameters?,
        userData: UserData?,
        wrapperVersion: String?,
    ): EventServerLogRequest = EventServerLogRequest(
        UUID.randomUUID().toString(),
        "INSTALL",
        "STANDARD",
        "AUTOMATIC",
        appstackId,
        appId,
        null,
        null,
        SdkInfo.VERSION,
        Build.MODEL,
        identifiers.gaid,
        identifiers.appSetId?.id,
        identifiers.appSetId?.scope?.name,
        customerUserId,
        // Match-refreshed value (from the sanitized userData) wins against
        // the raw referrer, which is only consulted as a fallback hop.
        EventUserData(
            deeplinkId = userData?.deeplinkId,
            gclid = sanitizeGclid(userData?.gclid) ?: referrer?.gclid,
            utmSource = referrer?.utmSource,
            utmMedium = referrer?.utmMedium,
            utmCampaign = referrer?.utmCampaign,
            utmTerm = referrer?.utmTerm,
            utmContent = referrer?.utmContent,
            rawReferrer = referrer?.rawReferrer,
            referrerClickTimestampSec = referrer?.referrerClickTimestampSec,
            appInstallTimestampSec = referrer?.appInstallTimestampSec,
        ),
        wrapperVersion,
    )

    /**
     * Sends the install event and records the outcome. Persists the
     * `appstack_install_sent` flag on both success and authentication
     * failure so an unauthorized request is not retried endlessly; other
     * exceptions leave the flag clear so the next launch can try again.
     */
    internal suspend fun sendInstallEvent(
        storage: StorageProvider,
        network: NetworkClient,
        event: EventServerLogRequest,
    ) {
        // Covers the send and the flag write; the outcome decides whether the flag is set.
        try {
            network.postEvent(event)
            // Reached only when postEvent returns normally, so an unsent install never sets the
            // flag through this path.
            storage.putStringSync(STORAGE_KEY_INSTALL_SENT, "1")
            Logger.i(MESSAGE_TAG, "Install event sent via /android/v2/events endpoint")
        } catch (e: AuthenticationException) {
            storage.putStringSync(STORAGE_KEY_INSTALL_SENT, "1")
            Logger.e(MESSAGE_TAG, "Authentication failed while sending install event: $e")
        } catch (t: Throwable) {
            // Any other failure, network or otherwise, is only logged and leaves the flag unset;
            // decideInstallAction then returns SEND again on the next launch.
            Logger.w(MESSAGE_TAG, "Failed to send install event (will retry on next launch): $t")
        }
    }

    /**
     * Validates a gclid candidate via [GclidSanitizer].
     */
    internal fun sanitizeGclid(candidate: String?): String? = GclidSanitizer.sanitize(candidate)

    /**
     * Storage key whose presence alone makes decideInstallAction return ALREADY_SENT; every writer
     * in this object stores "1".
     */
    private const val STORAGE_KEY_INSTALL_SENT = "appstack_install_sent"
}
