package com.evdarex.attribution

import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class EventTracker(
    private val storage: StorageProvider,
    private val network: NetworkClient,
    private val installationIdProvider: InstallationIdProvider,
    private val gaidProvider: GaidProvider,
    private val referrerProvider: ReferrerProvider,
    private val userDataRepository: UserDataRepository,
    private val connectivityChecker: NetworkConnectivityChecker,
    private val getRemoteConfig: () -> RemoteConfig,
    private val isDebugModeEnabled: Boolean,
    private val wrapperVersion: String? = null
) {

    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later events still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var breaker = CircuitBreaker(threshold = 5)

    fun updateConfig(newConfig: RemoteConfig) {
        // Nothing to update; the current config is read via getRemoteConfig on each send
    }

    /**
     * Returns at once; each event is sent in its own coroutine, so sends may run concurrently and
     * finish out of order.
     */
    fun trackEvent(type: EventType, name: String?, parameters: Map<String, Any?>?) {
        scope.launch { sendEvent(type, name, parameters) }
    }
    
    private suspend fun sendEvent(type: EventType, name: String?, parameters: Map<String, Any?>?) {
        // Events skipped here, or for no connectivity or a blank appId, are dropped rather than
        // queued.
        if (breaker.isOpen()) {
            Logger.d("EventTracker", "Skipping event - circuit breaker is open")
            return
        }
        
        // Skip event if no network connectivity
        if (!connectivityChecker.isConnected()) {
            Logger.d("EventTracker", "Skipping event - no network connectivity")
            return
        }
        
        val currentAppId = getRemoteConfig().appId // Use current config at call time
        
        // Validate app ID
        if (currentAppId.isBlank()) {
            Logger.w("EventTracker", "Skipping event - invalid or empty appId")
            return
        }
        
        val referrer = referrerProvider.getInstallReferrer()
        val storedUserData = userDataRepository.getStoredUserData()
        val deeplinkId = storedUserData?.deeplinkId
        // A sanitized gclid from stored user data takes precedence over the one from the install
        // referrer.
        val gclidForPayload = resolveUserDataGclid(storedUserData) ?: referrer?.gclid

        val gaid = gaidProvider.getGaid()
        // Revenue is read only when the value is a Double; an Int, Long or String under "revenue"
        // leaves transactionDetails null.
        val revenue = parameters?.get("revenue") as? Double

        // Every send gets a fresh ID, including two sends of identical parameters.
        val eventId = UUID.randomUUID().toString()

        // Custom events use the given name and type "CUSTOM"; others use the enum name and "STANDARD"
        val specEventName = if (type == EventType.CUSTOM) name else type.name
        val specEventType = if (type == EventType.CUSTOM) "CUSTOM" else "STANDARD"

        val payload = EventServerLogRequest(
            eventID = eventId,
            eventName = specEventName,
            eventType = specEventType,
            eventSource = "MANUAL",
            installationID = installationIdProvider.getInstallationId(),
            appID = currentAppId,
            parameters = parameters,
            transactionDetails = revenue?.let { TransactionDetails(it) },
            sdkVersion = SdkInfo.VERSION,
            model = Build.MODEL,
            gaid = gaid,
            isDebug = isDebugModeEnabled,
            customerUserId = storage.getString("appstack_customer_user_id"),
            data = EventUserData(
                deeplinkId = deeplinkId,
                gclid = gclidForPayload,
                utmSource = referrer?.utmSource,
                utmMedium = referrer?.utmMedium,
                utmCampaign = referrer?.utmCampaign,
                utmTerm = referrer?.utmTerm,
                utmContent = referrer?.utmContent,
                referrer = referrer?.rawReferrer,
                referrerClickTimestampSeconds = referrer?.referrerClickTimestampSec,
                installBeginTimestampSeconds = referrer?.appInstallTimestampSec
            ),
            wrapperVersion = wrapperVersion
        )
        
        try {
            network.postEvent(payload)
            // A success is reported to the breaker before debug state is touched.
            breaker.onSuccess()
            
            // Update debug state after successful event send
            DebugStateProvider.recordEventSent(payload)
            DebugStateProvider.update("Last Event", "Success (${DebugStateProvider.now()})")
        } catch (e: AuthenticationException) {
            Logger.e("EventTracker", "Authentication failed during event send - dropping event", e)
            // Authentication failures count toward the breaker like any other failure, and the
            // event is not retried.
            breaker.onFailure()
        } catch (t: Throwable) {
            Logger.e("EventTracker", "Event send failed", t)
            breaker.onFailure()
        }
    }

    private fun resolveUserDataGclid(storedUserData: UserData?): String? =
        AppstackAttributionSdk.sanitizeGclid(storedUserData?.gclid)
}
