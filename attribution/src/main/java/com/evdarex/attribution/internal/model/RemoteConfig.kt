/*
 * Holds remote settings parsed from JSON. app_id is required, enabled defaults to true, and the
 * other fields default to null when their keys are absent.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class RemoteConfig(
    @Json(name = "app_id") public val appId: String,
    @Json(name = "enabled") public val enabled: Boolean = true,
    @Json(name = "match_url") public val matchUrl: String? = null,
    @Json(name = "install_retry_window_seconds") public val installRetryWindowSeconds: Int? = null,
    @Json(name = "parameter_encryption") public val parameterEncryption: ParameterEncryptionConfig? = null,
)
