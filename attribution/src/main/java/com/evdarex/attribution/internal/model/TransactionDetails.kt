/*
 * Holds one required double, read from and written to the JSON key value.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class TransactionDetails(@Json(name = "value") public val `value`: Double)
