/*
 * Holds configuration read from JSON, with @Json mapping snake_case keys to properties.
 */
package com.evdarex.attribution

import com.squareup.moshi.Json

/**
 * Unless given, enabled defaults to true and matchUrl to null.
 */
internal data class RemoteConfig(
    @Json(name = "app_id") val appId: String,
    @Json(name = "enabled") val enabled: Boolean = true,
    @Json(name = "match_url") val matchUrl: String? = null,
)
