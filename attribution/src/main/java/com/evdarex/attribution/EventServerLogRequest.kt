/*
 * Holds the body of one event log request, written as JSON by Moshi under the @Json keys. Required
 * identifiers, SDK version and device model sit alongside optional nested TransactionDetails and
 * EventUserData objects.
 */
package com.evdarex.attribution

import com.squareup.moshi.Json

/**
 * Parameters with defaults can be left out by callers. customParameters values are typed Any, so
 * each must be a type the Moshi adapter can write.
 */
internal data class EventServerLogRequest(
    @Json(name = "event_id") val eventId: String,
    @Json(name = "event_name") val eventName: String?,
    @Json(name = "event_type") val eventType: String,
    @Json(name = "trigger_type") val triggerType: String,
    @Json(name = "appstack_id") val appstackId: String,
    @Json(name = "app_id") val appId: String,
    @Json(name = "custom_parameters") val customParameters: Map<String, Any>? = null,
    @Json(name = "transaction_details") val transactionDetails: TransactionDetails? = null,
    @Json(name = "sdk_version") val sdkVersion: String,
    @Json(name = "device_model") val deviceModel: String,
    @Json(name = "gaid") val gaid: String? = null,
    @Json(name = "is_debug") val isDebug: Boolean = false,
    @Json(name = "customer_user_id") val customerUserId: String? = null,
    @Json(name = "user_data") val userData: EventUserData? = null,
    @Json(name = "wrapper_version") val wrapperVersion: String? = null,
)
