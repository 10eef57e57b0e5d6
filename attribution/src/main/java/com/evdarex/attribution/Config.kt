/*
 * Holds the settings as an immutable value: only apiKey and endpointBaseUrl are required, and the
 * other fields fall back to their defaults.
 */
package com.evdarex.attribution

data class Config(
    val apiKey: String,
    val endpointBaseUrl: String,
    val logLevel: LogLevel = LogLevel.INFO,
    val remoteConfigEnabled: Boolean = true,
    val appId: String? = null,
    val sdkEnabled: Boolean = true,
    val debugModeEnabled: Boolean = false,
    val wrapperVersion: String? = null,
)
