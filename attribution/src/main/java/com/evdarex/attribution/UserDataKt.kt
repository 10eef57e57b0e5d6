package com.evdarex.attribution

/**
 * Null fields are kept as entries with null values rather than omitted, so every key is always
 * present.
 */
fun UserData.toDictionary(): Map<String, Any?> = mapOf(
    "deeplink_id" to deeplinkId,
    "app_id" to appId,
    "redirection_url" to redirectionUrl,
    "timestamp" to timestamp,
    "fingerprint" to fingerprint,
    "method" to method,
    "url" to url,
    "query_params" to queryParams,
    "path_params" to pathParams,
    "cookies" to cookies,
    "install_id" to installId,
    "event_type" to eventType,
    "date_day" to dateDay,
    "expires_at" to expiresAt,
    "gclid" to gclid
)
