/*
 * Builds and holds the SDK's shared collaborators, the active RemoteConfig and one EventTracker.
 * makeDefault wires every dependency, starts the remote config request in the background and
 * returns an instance running on a local config. Construction creates the tracker at once. Later,
 * applyRemoteConfig or updateRemoteConfigIfChanged replace the config and push it into that same
 * tracker. Volatile fields let the config, disabled flag and tracker be read safely from other
 * threads.
 */
package com.evdarex.attribution

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Groups internal dependencies that flow through the SDK.
 */
internal class Components(
    val storage: StorageProvider,
    val network: NetworkClient,
    val referrerProvider: ReferrerProvider,
    val installationIdProvider: InstallationIdProvider,
    val gaidProvider: GaidProvider,
    val userDataRepository: UserDataRepository,
    val userDataMatcher: UserDataMatcher,
    val connectivityChecker: NetworkConnectivityChecker,
    val remoteConfigDeferred: Deferred<RemoteConfig>,
    initialRemoteConfig: RemoteConfig,
    private val isDebugModeEnabled: Boolean,
    val wrapperVersion: String? = null
) {
    /**
     * Kept volatile because the tracker reads this through a lambda and may do so on another
     * thread than the one that updates it.
     */
    @Volatile
    private var _remoteConfig: RemoteConfig = initialRemoteConfig
    val remoteConfig: RemoteConfig get() = _remoteConfig

    @Volatile
    var isDisabled: Boolean = false

    /**
     * Only applyRemoteConfig sets this; updateRemoteConfigIfChanged leaves it as it is, even when
     * it swaps the config.
     */
    @Volatile
    var hasRealRemoteConfig: Boolean = false
        private set // True once a remote config has been applied

    /**
     * Other code can await this until attribution matching has finished.
     */
    val attributionMatchDeferred = CompletableDeferred<Unit>()

    /**
     * A CompletableDeferred completes only once, so calls after the first one have no effect.
     */
    fun signalAttributionReady() {
        attributionMatchDeferred.complete(Unit)
    }

    /**
     * Always set after construction, since init assigns it through updateRemoteConfigInternal.
     * Later config updates change it in place and never replace it.
     */
    @Volatile
    lateinit var eventTracker: EventTracker
        private set

    init {
        // Initialize EventTracker immediately (will use default config if remote config not yet fetched)
        updateRemoteConfigInternal(initialRemoteConfig)
    }

    /**
     * Applies the config even when it equals the current one. It also hands config.matchUrl to the
     * matcher, which updateRemoteConfigIfChanged does not do.
     */
    fun applyRemoteConfig(config: RemoteConfig) {
        hasRealRemoteConfig = true
        updateRemoteConfigInternal(config)
        userDataMatcher.applyMatchUrl(config.matchUrl)
    }

    /**
     * Updates components with new remote config if it has changed.
     */
    fun updateRemoteConfigIfChanged(newConfig: RemoteConfig) {
        // Uses equals, so a config equal to the current one causes no log, no debug-state write
        // and no tracker update.
        if (newConfig != _remoteConfig) {
            Logger.i("Components", "Remote config changed, updating components")
            DebugStateProvider.update("Remote Config Enabled", newConfig.enabled)
            DebugStateProvider.update("Remote Config App ID", newConfig.appId)
            updateRemoteConfigInternal(newConfig)
        }
    }

    private fun updateRemoteConfigInternal(config: RemoteConfig) {
        // Stored before the tracker is touched, so the tracker's provider lambda already returns
        // the new config when updateConfig runs.
        _remoteConfig = config
        // The first call, from init, builds the tracker. Every later call goes to updateConfig
        // instead.
        if (!::eventTracker.isInitialized) {
            // The tracker gets a lambda rather than a config value, so each read by the tracker
            // sees whatever _remoteConfig holds at that moment.
            eventTracker =
                EventTracker(
                    storage = storage,
                    network = network,
                    installationIdProvider = installationIdProvider,
                    gaidProvider = gaidProvider,
                    referrerProvider = referrerProvider,
                    userDataRepository = userDataRepository,
                    connectivityChecker = connectivityChecker,
                    remoteConfigProvider = { _remoteConfig },
                    isDebugMode = isDebugModeEnabled,
                    wrapperVersion = wrapperVersion
                )
        } else {
            eventTracker.updateConfig(config)
        }
    }

    companion object {
        fun makeDefault(
            context: Context,
            config: Config,
            listener: InitListener?,
        ): Components {
            // Fallback chain: SharedPreferences should always be available on Android,
            // but if it fails, use in-memory storage for this session
            val storage: StorageProvider =
                try {
                    SharedPrefsStorage(context)
                } catch (t: Throwable) {
                    Logger.w("Components", "SharedPrefsStorage unavailable, using in-memory: $t")
                    InMemoryStorageProvider()
                }

            // Network client is lazy
            val network: NetworkClient = LazyNetworkClient(config.endpointBaseUrl, config.apiKey)
            // The installation ID provider, referrer provider and user data repository all share
            // the one storage chosen above, whether that is persistent or in-memory.
            val installationIdProvider = InstallationIdProviderImpl(storage)
            val gaidProvider = GaidProviderImpl(context)
            val referrerProvider = PlayStoreReferrerProvider(context, storage)
            val userDataRepository = UserDataRepository(storage)
            val userDataMatcher =
                UserDataMatcher(
                    client = UserDataClient(),
                    repository = userDataRepository,
                    installationIdProvider = installationIdProvider,
                )
            val connectivityChecker = NetworkConnectivityChecker(context)
            // SupervisorJob means a child that fails, such as the rethrown authentication error,
            // does not cancel the scope.
            val dispatcherScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val remoteConfigDeferred =
                if (config.remoteConfigEnabled) {
                    // async starts at once, so the fetch runs while makeDefault is still
                    // returning.
                    dispatcherScope.async {
                        try {
                            val remoteConfig = network.fetchRemoteConfig()
                            Logger.i("Components", "Remote config network fetch successful: appId=${remoteConfig.appId}")
                            remoteConfig
                        } catch (e: AuthenticationException) {
                            // Invalid API key - throw exception to disable SDK completely
                            Logger.e("Components", "Authentication failed with API key - SDK will be disabled", e)
                            // Capture and notify listener about auth error
                            AppstackAttributionSdk.recordInitError(e)
                            listener?.onError(e)
                            // This catch sits before the Throwable catch, so an auth failure is
                            // not turned into a default config. The deferred fails instead, and
                            // await rethrows the error.
                            throw e
                        } catch (t: Throwable) {
                            // Fallback if remote config fails (e.g., minification/reflection issues in release builds)
                            Logger.e("Components", "Failed to fetch remote config – falling back to defaults (e.g. minification/reflection can cause this in release builds)", t)
                            // Capture and notify listener about init error
                            AppstackAttributionSdk.recordInitError(t)
                            listener?.onError(t)
                            // The local sdkEnabled flag still applies, as in the branch below.
                            val appId = config.appId ?: context.packageName
                            // For example, if config.appId is null the appId becomes the package
                            // name, and enabled comes from config.sdkEnabled.
                            RemoteConfig(appId, config.sdkEnabled)
                        }
                    }
                } else {
                    // With remote config off, the deferred just yields the same local values as
                    // initialRemoteConfig.
                    dispatcherScope.async {
                        RemoteConfig(
                            config.appId ?: context.packageName,
                            config.sdkEnabled,
                        )
                    }
                }
            val appId = config.appId ?: context.packageName

            // Initial config that will be replaced once remote config is fetched
            val initialRemoteConfig =
                RemoteConfig(appId, config.sdkEnabled)
            // Constructing the instance runs init, so the tracker starts on initialRemoteConfig
            // before remoteConfigDeferred resolves.
            return Components(
                storage = storage,
                network = network,
                referrerProvider = referrerProvider,
                installationIdProvider = installationIdProvider,
                gaidProvider = gaidProvider,
                userDataRepository = userDataRepository,
                userDataMatcher = userDataMatcher,
                connectivityChecker = connectivityChecker,
                remoteConfigDeferred = remoteConfigDeferred,
                initialRemoteConfig = initialRemoteConfig,
                isDebugModeEnabled = config.debugModeEnabled,
                wrapperVersion = config.wrapperVersion
            )
        }
    }
}
