/*
 * Builds and holds the SDK's shared collaborators (storage, network, identifier and referrer
 * providers, user-data matching, connectivity) together with the remote config they all read.
 * makeDefault creates each dependency from the application context. It then starts an asynchronous
 * remote config fetch, or builds a local default, on an IO scope, and constructs Components with a
 * placeholder config so an EventTracker exists at once. Callers later pass the resolved config to
 * applyRemoteConfig or updateRemoteConfigIfChanged, which replace remoteConfig and refresh the
 * tracker. Two CompletableDeferred signals let other code suspend until attribution and
 * initialization have finished.
 */
package com.evdarex.attribution.internal.core

import android.content.Context
import com.evdarex.attribution.AppstackAttributionSdk
import com.evdarex.attribution.AuthenticationException
import com.evdarex.attribution.InitListener
import com.evdarex.attribution.internal.device.AndroidMatchDeviceSignalsProvider
import com.evdarex.attribution.internal.model.RemoteConfig
import com.evdarex.attribution.internal.network.LazyNetworkClient
import com.evdarex.attribution.internal.network.NetworkClient
import com.evdarex.attribution.internal.network.NetworkConnectivityChecker
import com.evdarex.attribution.internal.network.SdkUserAgent
import com.evdarex.attribution.internal.referrer.AppSetIdProviderImpl
import com.evdarex.attribution.internal.referrer.DeviceIdentifierProviders
import com.evdarex.attribution.internal.referrer.GaidProviderImpl
import com.evdarex.attribution.internal.referrer.PlayStoreReferrerProvider
import com.evdarex.attribution.internal.referrer.ReferrerProvider
import com.evdarex.attribution.internal.storage.SharedPrefsStorage
import com.evdarex.attribution.internal.storage.StorageProvider
import com.evdarex.attribution.internal.storage.UserDataClient
import com.evdarex.attribution.internal.storage.UserDataMatcher
import com.evdarex.attribution.internal.storage.UserDataRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Owns one instance of each collaborator and is the single place where the current remote config
 * changes, so the event tracker and matcher see the same config.
 */
internal class Components(
    val storage: StorageProvider,
    val network: NetworkClient,
    val referrerProvider: ReferrerProvider,
    val installationIdProvider: InstallationIdProvider,
    val identifierProviders: DeviceIdentifierProviders,
    val userDataRepository: UserDataRepository,
    val userDataMatcher: UserDataMatcher,
    val connectivityChecker: NetworkConnectivityChecker,
    val remoteConfigDeferred: Deferred<RemoteConfig>,
    initialRemoteConfig: RemoteConfig,
    val wrapperVersion: String? = null,
) {
    @Volatile
    var remoteConfig: RemoteConfig = initialRemoteConfig
        private set

    /**
     * Assigned during construction by the init block, so it is initialized whenever a Components
     * instance is reachable.
     */
    @Volatile
    lateinit var eventTracker: EventTracker
        private set

    @Volatile
    var isDisabled: Boolean = false

    /** True once a remote config has been applied via [applyRemoteConfig]. */
    @Volatile
    var hasRealRemoteConfig: Boolean = false
        private set

    /** Completes when attribution is ready (see [signalAttributionReady]). */
    val attributionMatchDeferred = CompletableDeferred<Unit>()

    /** Completes when SDK initialization has finished (see [signalInitializationComplete]). */
    val initializationDeferred = CompletableDeferred<Unit>()

    /**
     * Runs after the property initializers above it, so remoteConfig is already set when the
     * tracker's lambda is created.
     */
    init {
        updateRemoteConfigInternal(initialRemoteConfig)
    }

    /**
     * CompletableDeferred.complete only succeeds once, so calling this again has no effect and
     * waiters are resumed a single time.
     */
    fun signalAttributionReady() {
        attributionMatchDeferred.complete(Unit)
    }

    fun signalInitializationComplete() {
        initializationDeferred.complete(Unit)
    }

    /**
     * Unlike updateRemoteConfigIfChanged, this applies the config even if it is equal to the
     * current one. It also marks the config as real and passes the match URL and install retry
     * window to the matcher.
     */
    fun applyRemoteConfig(config: RemoteConfig) {
        hasRealRemoteConfig = true
        updateRemoteConfigInternal(config)
        userDataMatcher.applyMatchUrl(config.matchUrl)
        userDataMatcher.applyInstallRetryWindowSeconds(config.installRetryWindowSeconds)
    }

    /**
     * Uses equals, so an identical config causes no tracker refresh. This path neither sets
     * hasRealRemoteConfig nor updates the matcher.
     */
    fun updateRemoteConfigIfChanged(newConfig: RemoteConfig) {
        if (newConfig != remoteConfig) {
            Logger.d("Components", "Remote config changed, updating components")
            updateRemoteConfigInternal(newConfig)
        }
    }

    /**
     * remoteConfig is assigned before the tracker is built or told to refresh, so the tracker
     * reads the new value in either case.
     */
    private fun updateRemoteConfigInternal(config: RemoteConfig) {
        remoteConfig = config

        if (!::eventTracker.isInitialized) {
            // The provider is a lambda over the field rather than a snapshot, so later swaps reach
            // the tracker without rebuilding it.
            eventTracker =
                EventTracker(
                    storage = storage,
                    network = network,
                    installationIdProvider = installationIdProvider,
                    identifierProviders = identifierProviders,
                    referrerProvider = referrerProvider,
                    userDataRepository = userDataRepository,
                    connectivityChecker = connectivityChecker,
                    remoteConfigProvider = { remoteConfig },
                    wrapperVersion = wrapperVersion,
                )
        } else {
            // Every call after the first reuses the existing tracker, so its state survives config
            // changes.
            eventTracker.updateConfig()
        }
    }

    companion object {
        /**
         * Creates default component implementations.
         */
        fun makeDefault(
            context: Context,
            config: Config,
            listener: InitListener?,
        ): Components {
            // Prefer the application context, falling back to the given one
            val appContext = context.applicationContext ?: context

            // Create all dependencies directly
            val storage: StorageProvider =
                try {
                    // If preferences cannot be opened, the anonymous map below takes over. Its
                    // values then last only as long as this object, so installation IDs and
                    // referrer data are not kept across restarts.
                    SharedPrefsStorage(appContext)
                } catch (t: Throwable) {
                    Logger.w("Components", "SharedPrefsStorage unavailable, using in-memory: $t")
                    object : StorageProvider {
                        private val values = ConcurrentHashMap<String, String>()

                        override fun getString(key: String): String? = values[key]

                        override fun putString(key: String, value: String) {
                            values[key] = value
                        }

                        override fun remove(key: String) {
                            values.remove(key)
                        }

                        override fun clear() {
                            values.clear()
                        }

                        override fun putStringSync(key: String, value: String) {
                            values[key] = value
                        }
                    }
                }
            // Built at most once on first use and shared by the network client and the user-data
            // client. SYNCHRONIZED stops concurrent first callers from building it twice.
            val lazyUserAgent =
                lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                    SdkUserAgent.from(appContext)
                }
            val network =
                LazyNetworkClient(
                    baseUrl = config.endpointBaseUrl,
                    apiKey = config.apiKey,
                    userAgentProvider = { lazyUserAgent.value },
                )
            val installationIdProvider = InstallationIdProviderImpl(storage)
            val identifierProviders =
                DeviceIdentifierProviders(
                    gaidProvider = GaidProviderImpl(appContext),
                    appSetIdProvider = AppSetIdProviderImpl(appContext),
                )
            val referrerProvider = PlayStoreReferrerProvider(appContext, storage)
            val userDataRepository = UserDataRepository(storage)
            val userDataClient =
                UserDataClient(
                    deviceSignalsProvider = AndroidMatchDeviceSignalsProvider(appContext),
                    userAgentProvider = { lazyUserAgent.value },
                )
            val userDataMatcher =
                UserDataMatcher(
                    client = userDataClient,
                    repository = userDataRepository,
                    installationIdProvider = installationIdProvider,
                    installTimeProvider = {
                        storage.getString("appstack_app_install_ts_ms")?.toLongOrNull()
                    },
                )
            val connectivityChecker = NetworkConnectivityChecker(appContext)

            // Process-lifetime scope on the IO dispatcher for async initialization work
            @Suppress("InjectDispatcher")
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

            // Fetch remote config from the backend only when enabled; otherwise use a local default config
            val remoteConfigDeferred =
                if (config.remoteConfigEnabled) {
                    // Anyone awaiting this Deferred either gets a config or, for authentication
                    // failures only, sees the exception rethrown.
                    scope.async {
                        try {
                            val remoteConfig = network.fetchRemoteConfig()
                            Logger.d("Components", "Remote config network fetch successful: appId=${remoteConfig.appId}")
                            remoteConfig
                        } catch (e: AuthenticationException) {
                            Logger.e("Components", "Authentication failed with API key - SDK will be disabled", e)
                            AppstackAttributionSdk.recordInitError(e)
                            listener?.onError(e)
                            // Rethrowing stores the failure in the Deferred, so await throws it
                            // instead of returning a default config.
                            throw e
                        } catch (t: Throwable) {
                            // Catch Throwable (not just Exception) so errors such as VerifyError or
                            // NoClassDefFoundError also fall back to defaults
                            Logger.e(
                                "Components",
                                "Failed to fetch remote config – falling back to defaults " +
                                    "(e.g. minification/reflection can cause this in release builds)",
                                t,
                            )
                            // Any other failure is still reported to the SDK and to the listener
                            // before the fallback config is returned.
                            AppstackAttributionSdk.recordInitError(t)
                            listener?.onError(t)
                            // Fall back to a default RemoteConfig for this app
                            val appId = config.appId ?: appContext.packageName
                            // The local sdkEnabled flag still applies, as in the disabled branch below.
                            RemoteConfig(appId = appId, enabled = config.sdkEnabled)
                        }
                    }
                } else {
                    // Disabled: build a default config without a network call
                    scope.async {
                        val appId = config.appId ?: appContext.packageName
                        // No network call is made on this branch; appId falls back to the package
                        // name, so a null config.appId gives the application ID.
                        RemoteConfig(appId = appId, enabled = config.sdkEnabled)
                    }
                }

            // Create placeholder RemoteConfig for Components initialization
            val appId = config.appId ?: appContext.packageName
            // Matches the disabled-branch default so the tracker can start before the fetch
            // resolves. hasRealRemoteConfig stays false until applyRemoteConfig is called.
            val placeholderConfig =
                RemoteConfig(
                    appId = appId,
                    enabled = config.sdkEnabled,
                )

            // remoteConfigDeferred is passed along but never awaited here; the caller decides when
            // to await it and which update method to call with the result.
            return Components(
                storage = storage,
                network = network,
                referrerProvider = referrerProvider,
                installationIdProvider = installationIdProvider,
                identifierProviders = identifierProviders,
                userDataRepository = userDataRepository,
                userDataMatcher = userDataMatcher,
                connectivityChecker = connectivityChecker,
                remoteConfigDeferred = remoteConfigDeferred,
                initialRemoteConfig = placeholderConfig,
                wrapperVersion = config.wrapperVersion,
            )
        }
    }
}
