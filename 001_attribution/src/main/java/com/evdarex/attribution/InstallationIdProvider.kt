package com.evdarex.attribution

/**
 * Provides the installation ID.
 */
interface InstallationIdProvider {
    /**
     * Returns the non-null installation ID
     */
    fun getInstallationId(): String
}
