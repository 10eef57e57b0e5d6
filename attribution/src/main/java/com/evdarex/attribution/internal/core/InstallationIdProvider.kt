package com.evdarex.attribution.internal.core

/**
 * Provides the installation ID.
 */
internal interface InstallationIdProvider {
    /**
     * Returns the non-null installation ID
     */
    fun getInstallationId(): String
}
