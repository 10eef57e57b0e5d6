/*
 * Holds the SDK settings as read-only values; only the API key and endpoint base URL have no
 * defaults.
 */
package com.evdarex.attribution.internal.core

import com.evdarex.attribution.LogLevel

/**
 * As a data class, its equality and copy() cover every field.
 */
internal data class Config(
    val apiKey: String,
    val endpointBaseUrl: String,
    val logLevel: LogLevel = LogLevel.INFO,
    val remoteConfigEnabled: Boolean = true,
    val appId: String? = null,
    val sdkEnabled: Boolean = true,
    val wrapperVersion: String? = null,
)
