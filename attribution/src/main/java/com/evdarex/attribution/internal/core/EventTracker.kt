/*
 * Builds and sends one attribution event per call on a background coroutine, assembling its
 * payload from remote config, install referrer, stored user data, device identifiers and caller
 * parameters. A circuit breaker, a connectivity check and an appId check run first, in that order,
 * and any of them can drop the event before a payload is built. Dropped or failed events are only
 * logged, never stored for later. Every post outcome is reported back to the shared breaker, so
 * repeated failures make later calls return early.
 */
package com.evdarex.attribution.internal.core

import android.os.Build
import com.evdarex.attribution.AppstackAttributionSdk
import com.evdarex.attribution.AuthenticationException
import com.evdarex.attribution.EventType
import com.evdarex.attribution.internal.crypto.SdkParameterProtector
import com.evdarex.attribution.internal.model.EventServerLogRequest
import com.evdarex.attribution.internal.model.EventUserData
import com.evdarex.attribution.internal.model.RemoteConfig
import com.evdarex.attribution.internal.model.TransactionDetails
import com.evdarex.attribution.internal.model.TriggerType
import com.evdarex.attribution.internal.model.UserData
import com.evdarex.attribution.internal.network.NetworkClient
import com.evdarex.attribution.internal.network.NetworkConnectivityChecker
import com.evdarex.attribution.internal.referrer.DeviceIdentifierProviders
import com.evdarex.attribution.internal.referrer.ReferrerProvider
import com.evdarex.attribution.internal.storage.StorageProvider
import com.evdarex.attribution.internal.storage.UserDataRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class EventTracker(
    private val storage: StorageProvider,
    private val network: NetworkClient,
    private val installationIdProvider: InstallationIdProvider,
    private val identifierProviders: DeviceIdentifierProviders,
    private val referrerProvider: ReferrerProvider,
    private val userDataRepository: UserDataRepository,
    private val connectivityChecker: NetworkConnectivityChecker,
    private val remoteConfigProvider: () -> RemoteConfig,
    private val wrapperVersion: String? = null
) {

    /**
     * SupervisorJob keeps one failed send from cancelling the scope and the sends launched after
     * it; IO suits the blocking network and storage calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read by every send; each post result is reported through onSuccess or onFailure.
     */
    @Volatile private var breaker = CircuitBreaker(threshold = 5)
    private val parameterProtector = SdkParameterProtector()

    fun updateConfig() {
        // Nothing to update; the current config is read via remoteConfigProvider on each send
    }

    /**
     * Returns at once with the launched Job, so callers may join or cancel it; all work, including
     * validation, runs off the calling thread.
     */
    fun trackEvent(type: EventType, name: String?, parameters: Map<String, Any>?): Job =
        scope.launch { sendEvent(type, name, parameters) }
    
    private suspend fun sendEvent(type: EventType, name: String?, parameters: Map<String, Any>?) {
        // Checked before anything else, so an open breaker skips even the connectivity and config
        // work.
        if (breaker.isOpen()) {
            Logger.d("EventTracker", "Skipping event - circuit breaker is open")
            return
        }
        
        // Skip event if no network connectivity
        if (!connectivityChecker.isConnected()) {
            Logger.d("EventTracker", "Skipping event - no network connectivity")
            return
        }
        
        // The provider is invoked once per send, and appId and encryption settings both come from
        // this single snapshot.
        val remoteConfig = remoteConfigProvider() // Use current config at call time
        val currentAppId = remoteConfig.appId
        
        // Validate app ID
        if (currentAppId.isBlank()) {
            Logger.w("EventTracker", "Skipping event - invalid or empty appId")
            return
        }
        
        val referrer = referrerProvider.getInstallReferrer()
        val storedUserData = userDataRepository.getStoredUserData()
        val deeplinkId = storedUserData?.deeplinkId
        // A stored gclid takes precedence once sanitized; if sanitizing yields null, or none is
        // stored, the referrer's gclid is used.
        val gclidForPayload = resolveUserDataGclid(storedUserData) ?: referrer?.gclid

        val identifiers = identifierProviders.resolve()
        // Only a boxed Double counts: a revenue of 9.99 gives transaction details, while an Int 10
        // or a String fails the safe cast and sends none.
        val revenue = parameters?.get("revenue") as? Double

        // A new id on every call, so tracking the same event twice produces two distinct ids.
        val eventId = UUID.randomUUID().toString()

        // Custom events use the given name and type "CUSTOM"; others use the enum name and "STANDARD"
        val specEventName = if (type == EventType.CUSTOM) name else type.name
        val specEventType = if (type == EventType.CUSTOM) "CUSTOM" else "STANDARD"

        val payload = EventServerLogRequest(
            eventId = eventId,
            eventName = specEventName,
            eventType = specEventType,
            triggerType = TriggerType.MANUAL.name,
            appstackId = installationIdProvider.getInstallationId(),
            appId = currentAppId,
            // Values are sealed when the remote config holds a valid key, before they are queued.
            customParameters = parameterProtector.protect(parameters, remoteConfig.parameterEncryption),
            transactionDetails = revenue?.let { TransactionDetails(it) },
            sdkVersion = SdkInfo.VERSION,
            deviceModel = Build.MODEL,
            gaid = identifiers.gaid,
            appSetId = identifiers.appSetId?.id,
            appSetIdScope = identifiers.appSetId?.scope?.name,
            customerUserId = storage.getString("appstack_customer_user_id"),
            userData = EventUserData(
                deeplinkId = deeplinkId,
                gclid = gclidForPayload,
                utmSource = referrer?.utmSource,
                utmMedium = referrer?.utmMedium,
                utmCampaign = referrer?.utmCampaign,
                utmTerm = referrer?.utmTerm,
                utmContent = referrer?.utmContent,
                rawReferrer = referrer?.rawReferrer,
                referrerClickTimestampSec = referrer?.referrerClickTimestampSec,
                appInstallTimestampSec = referrer?.appInstallTimestampSec
            ),
            wrapperVersion = wrapperVersion
        )
        
        // Both catch branches count as breaker failures, so authentication errors and other errors
        // trip it alike; the event is not retried.
        try {
            network.postEvent(payload)
            breaker.onSuccess()
        } catch (e: AuthenticationException) {
            Logger.e("EventTracker", "Authentication failed during event send - dropping event", e)
            breaker.onFailure()
        } catch (t: Throwable) {
            Logger.e("EventTracker", "Event send failed", t)
            breaker.onFailure()
        }
    }

    /**
     * Sanitizing is delegated to the SDK; a null result lets the caller fall back to the referrer
     * gclid.
     */
    private fun resolveUserDataGclid(storedUserData: UserData?): String? =
        AppstackAttributionSdk.sanitizeGclid(storedUserData?.gclid)
}
