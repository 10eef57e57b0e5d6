/*
 * Carries one numeric value nested under an event request's transaction_details key.
 */
package com.evdarex.attribution

import com.squareup.moshi.Json

internal data class TransactionDetails(
    @Json(name = "value") val value: Double,
)
