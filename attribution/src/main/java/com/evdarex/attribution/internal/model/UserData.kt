/*
 * Holds a user data record for install tracking, decoded by a Moshi adapter generated from the
 * annotations. Every field is optional and stays null when its key is absent. toDictionary turns a
 * record back into a plain key-value map keyed by the same JSON names.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * User data for install tracking.
 *
 * Maps snake_case JSON fields to camelCase Kotlin properties via @Json annotations.
 */
@JsonClass(generateAdapter = true)
internal data class UserData(
    @Json(name = "deeplink_id") val deeplinkId: String? = null,
    @Json(name = "app_id") val appId: String? = null,
    @Json(name = "redirection_url") val redirectionUrl: String? = null,
    @Json(name = "timestamp") val timestamp: String? = null,
    @Json(name = "method") val method: String? = null,
    @Json(name = "url") val url: String? = null,
    @Json(name = "query_params") val queryParams: Map<String, String>? = null,
    @Json(name = "path_params") val pathParams: Map<String, String>? = null,
    @Json(name = "cookies") val cookies: Map<String, String>? = null,
    @Json(name = "install_id") val installId: String? = null,
    @Json(name = "event_type") val eventType: String? = null,
    @Json(name = "date_day") val dateDay: String? = null,
    @Json(name = "expires_at") val expiresAt: String? = null,
    @Json(name = "gclid") val gclid: String? = null,
)

internal fun UserData.toDictionary(): Map<String, Any?> = mapOf(
    "deeplink_id" to deeplinkId,
    "app_id" to appId,
    "redirection_url" to redirectionUrl,
    "timestamp" to timestamp,
    "method" to method,
    "url" to url,
    "query_params" to queryParams,
    "path_params" to pathParams,
    "cookies" to cookies,
    "install_id" to installId,
    "event_type" to eventType,
    "date_day" to dateDay,
    "expires_at" to expiresAt,
    "gclid" to gclid,
)
