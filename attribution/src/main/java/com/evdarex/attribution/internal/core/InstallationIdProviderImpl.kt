package com.evdarex.attribution.internal.core

import com.evdarex.attribution.internal.storage.StorageProvider
import java.util.UUID

/**
 * Creates the installation id (the appstack_id) once and keeps it in storage, so it stays the
 * same on every launch until the app's data is cleared.
 */
internal class InstallationIdProviderImpl(private val storage: StorageProvider) : InstallationIdProvider {

    @Synchronized
    override fun getInstallationId(): String =
        storage.getString(STORAGE_KEY)
            ?: UUID.randomUUID().toString().also { storage.putStringSync(STORAGE_KEY, it) }

    private companion object {
        const val STORAGE_KEY = "appstack_installation_id"
    }
}
