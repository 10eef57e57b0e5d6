package com.evdarex.attribution.internal.referrer

/**
 * The device identifiers that ride on every event.
 */
internal data class DeviceIdentifiers(val gaid: String?, val appSetId: AppSetId?)

/**
 * Asks both identifier providers; each of them caches its own answer.
 */
internal class DeviceIdentifierProviders(
    private val gaidProvider: GaidProvider,
    private val appSetIdProvider: AppSetIdProvider,
) {
    suspend fun resolve(): DeviceIdentifiers =
        DeviceIdentifiers(gaid = gaidProvider.getGaid(), appSetId = appSetIdProvider.getAppSetId())
}
