/*
 * Gathers the installation id, app id, resolved device identifiers, stored customer user id,
 * install referrer and stored user data from the SDK's shared components. It builds an install
 * event from these plus the wrapper version, then hands it to the SDK's send step with the given
 * storage and shared network.
 */
package com.evdarex.attribution

import com.evdarex.attribution.internal.storage.StorageProvider

internal suspend fun buildAndSendInstallEvent(storage: StorageProvider) {
    val installationId = AppstackAttributionSdk.components.installationIdProvider.getInstallationId()
    val appId = AppstackAttributionSdk.components.remoteConfig.appId
    val deviceData = AppstackAttributionSdk.components.identifierProviders.resolve()
    val customerUserId = storage.getString("appstack_customer_user_id")
    val installReferrer = AppstackAttributionSdk.components.referrerProvider.getInstallReferrer()
    val storedUserData = AppstackAttributionSdk.components.userDataRepository.getStoredUserData()

    val event = AppstackAttributionSdk.buildInstallEvent(
        installationId,
        appId,
        deviceData,
        customerUserId,
        installReferrer,
        storedUserData,
        AppstackAttributionSdk.components.wrapperVersion,
    )
    AppstackAttributionSdk.sendInstallEvent(storage, AppstackAttributionSdk.components.network, event)
}
