/*
 * Holds one event as a JSON request body for server logging, with Moshi mapping each property to
 * the snake_case key in its @Json annotation. Nested TransactionDetails and EventUserData values,
 * and the free-form custom_parameters map, go inside the same object.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Callers may leave out every parameter defaulted to null, but eventName has no default, so it
 * must always be passed, even when it is null.
 */
@JsonClass(generateAdapter = true)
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
    @Json(name = "app_set_id") val appSetId: String? = null,
    @Json(name = "app_set_id_scope") val appSetIdScope: String? = null,
    @Json(name = "customer_user_id") val customerUserId: String? = null,
    @Json(name = "user_data") val userData: EventUserData? = null,
    @Json(name = "wrapper_version") val wrapperVersion: String? = null
)
